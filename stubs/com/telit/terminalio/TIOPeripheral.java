package com.telit.terminalio;

/**
 * Stands in for the Telit TerminalIO SDK's peripheral (not served); only named as a parameter type.
 */
public class TIOPeripheral {
}
