/*
 * Turns a process's session info into a cloud launch command and its memory, CPU and port
 * settings. Every method is static and branches on the session type: external-service sessions
 * take memory reservation and CPU from the client account, while other sessions parse their values
 * from string attributes. The command puts "cloud" in front for IXVOVEX sessions, appends the
 * session parameters, and adds a TCP listen URI on the exposed port when the session type exposes
 * one.
 */
package com.ixvovex.pro.job.runner.process;

import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;

import java.util.LinkedList;
import java.util.List;

/**
 * Util that determines the cloud command and resource settings for a process
 */
public class ProcessDecoratorCloud {
    /**
     * 100*1024 = 102400; the memory limit for external services and the fallback when the
     * hard-limit attribute is zero or negative.
     */
    private static final Integer MAXIMUM_MEMORY_USAGE = 100*1024;
    
	public static List<String> GetCommand(ProcessInfo sessionInfo) {
		List<String> command = new LinkedList<String>();
        SessionType sessionType = sessionInfo.getSessionType();
        
		if (sessionType.isIxvovexSession()) {
			command.add("cloud");
		}			
		command.addAll(sessionInfo.getParameters());
        
		// IXVOVEX sessions exposing a port listen on a TCP uri
		if (sessionType.isIxvovexSession() && sessionType.exposesPort()) {
			command.add( "--listenUri");
			command.add( "tcp://:" + GetExposedPort(sessionInfo));
		}
        return command;
	}
	
	public static int GetMemoryReservation(ProcessInfo session, ClientAccount account) {
		switch (session.getSessionType()) {
			case EXTERNAL_SERVICE:
				return account.getExternalServiceMemory();
			default:    
				// Integer.parseInt throws NumberFormatException when the attribute is missing or
				// not an integer; the other attribute-based getters behave the same.
				return Integer.parseInt(session.getAttributes().get(IxvovexSessionAttributes.MEMORY_SOFT_LIMIT.name()));
		}		
	}
	
	public static int GetMemoryLimit(ProcessInfo session, ClientAccount account) {
		switch (session.getSessionType()) {
			case EXTERNAL_SERVICE:
				return MAXIMUM_MEMORY_USAGE;
			default:
				int memoryHardLimit = Integer.parseInt(session.getAttributes().get(IxvovexSessionAttributes.MEMORY_HARD_LIMIT.name()));
				// A hard limit of 0 or less means no limit was set, so 0 yields 102400.
				return (memoryHardLimit > 0) ? memoryHardLimit : MAXIMUM_MEMORY_USAGE;
		}
	}
	
	public static int GetCpuReservation(ProcessInfo session, ClientAccount account) {
		switch (session.getSessionType()) {
			case EXTERNAL_SERVICE:
				return account.getExternalServiceCpu();
			default:
				return Integer.parseInt(session.getAttributes().get(IxvovexSessionAttributes.CPU_SOFT_LIMIT.name()));
		}
	}
	
	public static int GetCpuLimit(ProcessInfo session, ClientAccount account) {
		switch (session.getSessionType()) {
			case EXTERNAL_SERVICE:
				return account.getExternalServiceCpu();
			default:
				return Integer.parseInt(session.getAttributes().get(IxvovexSessionAttributes.CPU_HARD_LIMIT.name()));
		}
	}

	public static int GetExposedPort(ProcessInfo processInfo) {
		return Integer.parseInt(processInfo.getAttributes().get(IxvovexSessionAttributes.DOCKER_PORT.name()));
	}
}
