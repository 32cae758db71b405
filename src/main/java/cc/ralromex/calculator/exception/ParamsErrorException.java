/*
 * Message-only CalculateException for a name recognised as a parameter that yields no value.
 */
package cc.ralromex.calculator.exception;

/**
 * 参数错误：参数存在但取不到值
 */
public class ParamsErrorException extends CalculateException {

    public ParamsErrorException(String message) {
        super(message);
    }
}
