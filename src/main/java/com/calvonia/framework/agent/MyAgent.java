package com.calvonia.framework.agent;

import java.lang.instrument.Instrumentation;

/**
 * The agent class of the windforce-agent jar: keeps the Instrumentation that the JVM hands in
 * when InstrumentationUtil loads the jar, for InstrumentationUtil to read by reflection.
 */
public class MyAgent {
    public static volatile Instrumentation inst;

    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        inst = instrumentation;
    }
}
