/*
 * CalculateException for malformed expressions; the cause constructor keeps a wrapped operator or
 * function failure reachable.
 */
package cc.ralromex.calculator.exception;

/**
 * 公式错误：格式不对、标记无法识别，或运算符、函数自身计算失败
 */
public class FormulaErrorException extends CalculateException {

    public FormulaErrorException(String message) {
        super(message);
    }

    public FormulaErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
