// Stand-in for the Integration Server's service, not the real class: see the README.
package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * A service by its name. The stand-in holds one: pub.math:addInts, which puts the sum of the
 * pipeline's num1 and num2 as value.
 */
public class BaseService {
    private final String m_name;

    public BaseService(String name) {
        m_name = name;
    }

    /**
     * @throws NumberFormatException when num1 or num2 is not a whole number
     * @throws IllegalArgumentException for another service name
     */
    public void execute(IData pipeline) {
        if (!"pub.math:addInts".equals(m_name)) {
            throw new IllegalArgumentException("No such service: " + m_name);
        }
        long sum = Long.parseLong((String) pipeline.get("num1")) + Long.parseLong((String) pipeline.get("num2"));
        pipeline.put("value", Long.toString(sum));
    }
}
