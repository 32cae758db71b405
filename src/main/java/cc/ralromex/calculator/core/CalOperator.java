/*
 * Holds one operator's symbol, priority, arity type and implementation. The builder stores
 * operators by symbol and type. Calculator compares their priorities to decide when pending
 * operators are reduced, then calls apply with one operand for unary operators, or left then right
 * for binary ones.
 */
package cc.ralromex.calculator.core;

import cc.ralromex.calculator.constant.OperatorType;
import cc.ralromex.calculator.exception.CalculateException;
import cc.ralromex.calculator.exception.FormulaErrorException;

import java.math.BigDecimal;
import java.util.function.Function;

public class CalOperator {
    private final String name;
    /**
     * Higher numbers bind tighter: an operator already on the stack is reduced before one of equal
     * or lower priority is pushed.
     */
    private final Integer priority;
    private final Function<BigDecimal[], BigDecimal> function;
    private final OperatorType operatorType;

    public CalOperator(String name, Integer priority, OperatorType operatorType, Function<BigDecimal[], BigDecimal> function) {
        this.name = name;
        this.priority = priority;
        this.operatorType = operatorType;
        this.function = function;
    }

    /**
     * Wraps failures the same way as CalFunction, except that the new FormulaErrorException gets
     * no cause and other failures are prefixed with the operator type's name.
     */
    protected BigDecimal apply(BigDecimal... params) {
        // 其他异常，封装成计算异常
        try {
            return function.apply(params);
        } catch (Throwable t) {
            if (t instanceof CalculateException) {
                // 计算异常直接抛出
                throw t;
            } else if (t instanceof NullPointerException) {
                throw new FormulaErrorException("函数" + name + "参数为空");
            }
            throw new FormulaErrorException(operatorType.getName() + name + "参数异常：" + t.getMessage());
        }

    }

    public String getName() {
        return name;
    }

    public Integer getPriority() {
        return priority;
    }

    public OperatorType getOperatorType() {
        return operatorType;
    }
}
