package cc.ralromex.calculator.component;

import cc.ralromex.calculator.constant.OperatorType;
import cc.ralromex.calculator.core.CalculatorBuilder;

/**
 * 扩展运算符
 */
public class OperatorPlus {

    /**
     * 添加扩展运算符：** 乘方，指数须为整数
     *
     * @param builder builder
     */
    public static void addOperator(CalculatorBuilder builder) {
        // 乘方，优先级高于乘除，低于单目符号
        builder.addOperator("**", 400, OperatorType.BINARY, args -> args[0].pow(args[1].intValueExact()));
    }
}
