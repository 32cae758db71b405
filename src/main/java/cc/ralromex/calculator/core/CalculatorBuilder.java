/*
 * Collects operators, functions, a division scale, a divide-by-zero result and a hide operator
 * through chained setters, then build creates a Calculator from them. build(true) first registers
 * + - * / % together with the unary signs, and makes "*" the hide operator when none is set. It
 * then checks that the hide operator is defined and passes the longest operator or function name
 * on as the token lookahead limit. The built calculator receives the builder's own maps, so later
 * additions on this builder also reach it.
 */
package cc.ralromex.calculator.core;

import cc.ralromex.calculator.component.FunctionPlus;
import cc.ralromex.calculator.component.OperatorPlus;
import cc.ralromex.calculator.constant.OperatorType;
import cc.ralromex.calculator.exception.DivideByZeroException;
import cc.ralromex.calculator.exception.FormulaErrorException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CalculatorBuilder {

    protected CalculatorBuilder() {
    }

    /**
     * 计算精度
     */
    private int calculateScale = 16;

    /**
     * Read only when build(true) registers the default division, where it sets the number of
     * decimal places in each quotient.
     */
    public CalculatorBuilder calculateScale(int calculateScale) {
        this.calculateScale = calculateScale;
        return this;
    }

    public int getCalculateScale() {
        return calculateScale;
    }

    /**
     * 除以0的结果
     */
    private BigDecimal divideZeroResult;

    /**
     * When set, division or remainder by zero in the default operators returns this value instead
     * of throwing DivideByZeroException.
     */
    public CalculatorBuilder divideZeroResult(BigDecimal divideZeroResult) {
        this.divideZeroResult = divideZeroResult;
        return this;
    }

    /**
     * 运算符的运算逻辑
     */
    private final Map<String, Map<OperatorType, CalOperator>> operatorMap = new HashMap<>();


    /**
     * 增加算术运算符
     *
     * @param name         名称
     * @param priority     优先级
     * @param operatorType 操作符类型
     * @param function     函数
     * @return builder
     */
    public CalculatorBuilder addOperator(String name, Integer priority, OperatorType operatorType, Function<BigDecimal[], BigDecimal> function) {
        addOperator(new CalOperator(name, priority, operatorType, function));
        return this;
    }

    /**
     * 增加算术运算符
     *
     * @param calOperator 算术运算符
     * @return builder
     */
    public CalculatorBuilder addOperator(CalOperator calOperator) {
        // 如果存在同名称同类型的运算符，则覆盖之前的
        operatorMap.computeIfAbsent(calOperator.getName(), e -> new HashMap<>(16))
                .put(calOperator.getOperatorType(), calOperator);
        return this;
    }

    /**
     * 方法存储
     */
    private final Map<String, CalFunction> functionMap = new HashMap<>();
    /**
     * 隐式连接符号
     */
    private String hideOperator = null;

    /**
     * The symbol must be a registered operator when build runs, otherwise build throws. It is
     * applied between a parameter and a following '('.
     */
    public CalculatorBuilder hideOperator(String hideOperator) {
        this.hideOperator = hideOperator;
        return this;
    }

    public CalculatorBuilder addFunction(String name, Function<BigDecimal[], BigDecimal> function) {
        addFunction(new CalFunction(name, function));
        return this;
    }

    public CalculatorBuilder addFunction(CalFunction calFunction) {
        // 如果存在同名称的，则覆盖之前的
        functionMap.put(calFunction.getName(), calFunction);
        return this;
    }

    public CalculatorBuilder addExtendOptAndFunc() {
        OperatorPlus.addOperator(this);
        FunctionPlus.addFunction(this);
        return this;
    }

    /**
     * 构建算术单元
     * 此处采用默认构建，无特殊处理即四则运算
     *
     * @return 算术单元
     */
    public Calculator build() {
        return build(true);
    }

    /**
     * 构建算术单元
     *
     * @param isDefault 是否默认构建，即四则运算
     * @return 算术单元
     */
    public Calculator build(boolean isDefault) {
        // Defaults are added here, after any user entries, so they replace a user operator with
        // the same symbol and type, such as a custom binary "+".
        if (isDefault) {
            // 默认隐式符号为*号
            if (hideOperator == null) {
                hideOperator = "*";
            }
            // Binary + and - get priority 200, *, / and % get 300, and unary + and - get 500, so
            // signs bind tighter than any default binary operator.
            addDefault(calculateScale, divideZeroResult);
        }
        // With build(false) and no hide operator this check is skipped, and implicit joins are
        // rejected during evaluation instead.
        if (hideOperator != null && !operatorMap.containsKey(hideOperator)) {
            throw new FormulaErrorException("隐式转换字符" + hideOperator + "未定义实现");
        }

        // 获取分割token最大长度，用以限制后续从expression分割token的大小
        int maxOperatorLength = findMaxOperatorLength();
        int maxFunctionLength = findMaxFunctionLength();

        Calculator calculator = new Calculator(hideOperator,
                Math.max(maxOperatorLength, maxFunctionLength));
        calculator.setCalFunctionMap(functionMap);
        calculator.setCalOperatorMap(operatorMap);
        return calculator;
    }

    /**
     * 查找最大长度的运算符
     */
    private int findMaxOperatorLength() {
        int max = 0;
        for (String s : operatorMap.keySet()) {
            if (s.length() > max) {
                max = s.length();
            }
        }
        return max;
    }

    private int findMaxFunctionLength() {
        int max = 0;
        for (String s : functionMap.keySet()) {
            if (s.length() > max) {
                max = s.length();
            }
        }
        return max;
    }


    /**
     * 添加默认的四则运算
     */
    private void addDefault(int calculateScale, BigDecimal divideZeroResult) {
        // 运算符的运算逻辑
        // 加法
        addOperator("+", 200, OperatorType.BINARY, args -> args[0].add(args[1]));
        // 表示符号
        addOperator("+", 500, OperatorType.UNARY, args -> args[0]);
        // 减法
        addOperator("-", 200, OperatorType.BINARY, args -> args[0].subtract(args[1]));
        // 负号
        addOperator("-", 500, OperatorType.UNARY, args -> args[0].negate());
        // 乘法
        addOperator("*", 300, OperatorType.BINARY, args -> args[0].multiply(args[1]));
        // 除法
        addOperator("/", 300, OperatorType.BINARY, args -> {
            // The divisor is compared with compareTo, so 0, 0.0 and 0.00 all count as zero.
            // Quotients are rounded half-up to calculateScale places: with the default 16, 1/3
            // gives 0.3333333333333333 and 2/3 gives 0.6666666666666667.
            if (args[1] == null || args[1].compareTo(BigDecimal.ZERO) == 0) {
                if (divideZeroResult != null) {
                    return divideZeroResult;
                }
                throw new DivideByZeroException("除数为0");
            }
            return args[0].divide(args[1], calculateScale, RoundingMode.HALF_UP);
        });
        // 取余
        addOperator("%", 300, OperatorType.BINARY, args -> {
            if (args[1].compareTo(BigDecimal.ZERO) == 0) {
                if (divideZeroResult != null) {
                    return divideZeroResult;
                }
                throw new DivideByZeroException("除数为0");
            }
            // BigDecimal.remainder keeps the dividend's sign: 7%3 is 1, and -7%3 is -1 because the
            // unary minus is applied first.
            return args[0].remainder(args[1]);
        });
    }
}
