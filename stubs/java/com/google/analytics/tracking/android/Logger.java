// Plain stand-in for Google Analytics v3's Logger (that library is served by no registry).
package com.google.analytics.tracking.android;

/** Keeps a log level; logs nothing. */
public class Logger
{
	public enum LogLevel
	{
		VERBOSE, INFO, WARNING, ERROR
	}

	private LogLevel logLevel = LogLevel.WARNING;

	public void setLogLevel(LogLevel logLevel)
	{
		this.logLevel = logLevel;
	}

	public LogLevel getLogLevel()
	{
		return logLevel;
	}
}
