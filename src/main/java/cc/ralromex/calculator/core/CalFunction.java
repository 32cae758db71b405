/*
 * Wraps a named function over BigDecimal arguments so that any failure inside it surfaces as a
 * calculation exception that names the function. Calculator looks functions up by name and calls
 * apply with the arguments gathered between the brackets.
 */
package cc.ralromex.calculator.core;

import cc.ralromex.calculator.exception.CalculateException;
import cc.ralromex.calculator.exception.FormulaErrorException;

import java.math.BigDecimal;
import java.util.function.Function;

public class CalFunction {
    private final String name;
    private final Function<BigDecimal[], BigDecimal> function;

    public CalFunction(String name, Function<BigDecimal[], BigDecimal> function) {
        this.name = name;
        this.function = function;
    }

    /**
     * CalculateException passes through unchanged. A NullPointerException becomes a "parameter
     * empty" FormulaErrorException, and any other Throwable becomes one carrying its message; both
     * keep the original as the cause.
     */
    protected BigDecimal apply(BigDecimal... params) {
        // 其他异常，封装成计算异常
        try {
            return function.apply(params);
        } catch (Throwable t) {
            if (t instanceof CalculateException) {
                throw t;
            } else if (t instanceof NullPointerException) {
                throw new FormulaErrorException("函数" + name + "参数为空", t);
            }
            throw new FormulaErrorException("函数" + name + "计算错误：" + t.getMessage(), t);
        }
    }

    public String getName() {
        return name;
    }
}
