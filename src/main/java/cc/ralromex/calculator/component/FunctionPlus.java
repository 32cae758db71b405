package cc.ralromex.calculator.component;

import cc.ralromex.calculator.core.CalculatorBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * 扩展函数
 */
public class FunctionPlus {

    /**
     * 添加扩展函数：abs、max、min、sum、avg
     *
     * @param builder builder
     */
    public static void addFunction(CalculatorBuilder builder) {
        // 绝对值
        builder.addFunction("abs", args -> args[0].abs());
        // 最大值
        builder.addFunction("max", args -> Arrays.stream(args).reduce(BigDecimal::max).get());
        // 最小值
        builder.addFunction("min", args -> Arrays.stream(args).reduce(BigDecimal::min).get());
        // 求和
        builder.addFunction("sum", args -> Arrays.stream(args).reduce(BigDecimal.ZERO, BigDecimal::add));
        // 平均值，精度在计算时读取
        builder.addFunction("avg", args -> Arrays.stream(args).reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(args.length), builder.getCalculateScale(), RoundingMode.HALF_UP));
    }
}
