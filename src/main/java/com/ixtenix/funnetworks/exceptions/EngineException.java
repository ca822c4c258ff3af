/*
 * Turns a message and a multi-line stack-trace text into a RuntimeException whose Java stack trace
 * is rebuilt from that text. Each line is matched first against a pattern that expects a ".cs"
 * file and line number, then against a looser class-and-method pattern, and unmatched parts keep
 * placeholder values. If any line fails to parse, the raw trace text replaces the message so
 * nothing is lost.
 */
package com.ixtenix.funnetworks.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Greedy groups give class, method, file name after the last slash without ".cs", and line;
	 * "A.b(x) /src/F.cs:12)" yields A, b, F, 12.
	 */
	final private static Pattern stackLinePattern = Pattern.compile("(.*)\\.(.*)\\s*\\(.*\\).*/([^/]*).*\\.cs\\s*:\\s*([0-9]+)\\s*\\)\\s*"); //$NON-NLS-1$
	final private static Pattern unknownFilePattern = Pattern.compile("(.*)\\.(.*)\\s*\\(.*"); //$NON-NLS-1$

	public static EngineException getEngineException(String msg, String stacktrace){
		
		
		// An empty trace still splits into one empty line, which matches neither pattern and so
		// sets parseError.
		String[] lines = stacktrace.split("\r\n|\r|\n");
		
		StackTraceElement[] stackTraceElements = new StackTraceElement[lines.length];
		
		boolean parseError = false;
		
		for(int i = 0; i < stackTraceElements.length;i++){
			Matcher m = stackLinePattern.matcher(lines[i]);
			String cls = "UnparsedCls";
			String method = "UnparsedMethod";
			String file = "UnparsedFile";
			String line = "-99";
			if (m.find()){
				try{
					cls = m.group(1);
					method = m.group(2);
					file = m.group(3);
					line = m.group(4);
				}
				catch(IllegalStateException e){
					parseError = true;
					e.printStackTrace();
				}
			}
			//unknown file, try to parse at least cls and method
			else{
				m = unknownFilePattern.matcher(lines[i]);
				if (m.find()){
					try{
						cls = m.group(1);
						method = m.group(2);
					}
					catch(IllegalStateException e){
						parseError = true;
						e.printStackTrace();
					}
				}
				else{
					parseError = true;
				}
			}

			// Unparsed lines keep the placeholders and line -99; group 4 holds only digits, so
			// parseInt gets a number.
			stackTraceElements[i] = new StackTraceElement(cls, method, file, Integer.parseInt(line));
		}
		
		return parseError ? new EngineException(stacktrace, stackTraceElements) : new EngineException(msg, stackTraceElements); 
	}
	
	private EngineException(String msg, StackTraceElement[] stElements) {
		super(msg);
		
		// Replaces the trace the JVM recorded at construction with the parsed one.
		setStackTrace(stElements);
	}
}
