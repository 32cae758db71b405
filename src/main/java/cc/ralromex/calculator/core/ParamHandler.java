package cc.ralromex.calculator.core;

import java.math.BigDecimal;

/**
 * Supplies named variables; names are matched against the expression after whitespace is removed.
 */
public interface ParamHandler {

    /**
     * 参数是否合法
     *
     * @param param 参数
     * @return 是否合法
     */
    boolean isParam(String param);

    /**
     * 获取参数值
     *
     * @param param 参数
     * @return 值
     */
    BigDecimal getValue(String param);

    /**
     * 获取最大参数名字 长度
     */
    int maxParamNameLength();

}
