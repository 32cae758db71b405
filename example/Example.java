/*
 * Command-line demo of the calculator with the extended operators and functions. Each NAME=VALUE
 * argument stores a parameter in a map that the anonymous ParamHandler reads. Every other argument
 * is evaluated as an expression, and its result or exception is printed.
 */
import cc.ralromex.calculator.core.Calculator;
import cc.ralromex.calculator.core.ParamHandler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Usage: java -cp target/classes example/Example.java NAME=VALUE… EXPRESSION…
 */
public class Example {
    public static void main(String[] args) {
        Map<String, BigDecimal> params = new HashMap<>();
        Calculator calculator = Calculator.newBuilder().addExtendOptAndFunc().build();
        calculator.setParamHandler(new ParamHandler() {
            @Override
            public boolean isParam(String param) {
                return params.containsKey(param);
            }

            @Override
            public BigDecimal getValue(String param) {
                return params.get(param);
            }

            @Override
            public int maxParamNameLength() {
                // Gives the longest stored name, or 0 when the map is empty. It is recomputed on
                // each call, so names added later are counted.
                return params.keySet().stream().mapToInt(String::length).max().orElse(0);
            }
        });
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // eq > 0 requires a non-empty name, so an argument that starts with '=' or has no '='
            // is evaluated as an expression. A parameter only affects expressions that come after
            // it.
            if (eq > 0) {
                params.put(arg.substring(0, eq), new BigDecimal(arg.substring(eq + 1)));
                continue;
            }
            try {
                calculator.setExpression(arg);
                System.out.println(arg + " = " + calculator.execute());
            } catch (RuntimeException e) {
                System.out.println(arg + " : " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        }
    }
}
