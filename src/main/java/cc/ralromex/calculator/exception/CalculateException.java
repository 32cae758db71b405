/*
 * Unchecked base that the divide-by-zero, formula and parameter exceptions extend, with an
 * optional cause.
 */
package cc.ralromex.calculator.exception;

/**
 * 计算异常，所有计算过程中抛出的异常的父类
 */
public class CalculateException extends RuntimeException {

    public CalculateException(String message) {
        super(message);
    }

    public CalculateException(String message, Throwable cause) {
        super(message, cause);
    }
}
