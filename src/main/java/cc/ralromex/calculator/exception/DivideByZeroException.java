/*
 * Message-only CalculateException signalling a division whose divisor is zero.
 */
package cc.ralromex.calculator.exception;

/**
 * 除数为0，且未设置除以0的结果
 */
public class DivideByZeroException extends CalculateException {

    public DivideByZeroException(String message) {
        super(message);
    }
}
