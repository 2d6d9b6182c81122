package com.hg.coreframework;

/**
 * Called each time the main activity resumes, once registered with
 * Platform.registerOnResumeCallback.
 */
public interface IResumeCallback
{
	public void handle();
}
