/*
 * Holds a process id and its memory figure, both as strings.
 */
package com.meldevex.android.data;

public class AppMemory {
	public String pid;
	public String memory;

	public AppMemory(String pid, String memory) {
		this.pid = pid;
		this.memory = memory;
	}
}
