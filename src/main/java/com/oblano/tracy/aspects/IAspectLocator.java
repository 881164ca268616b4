package com.oblano.tracy.aspects;

import com.oblano.tracy.aspects.execution.IArroundMethodExecutionAspectLocator;

/**
 * The aspect locator that a configuration loads by class name and weaves with.
 */
public interface IAspectLocator
extends IArroundMethodExecutionAspectLocator
{
}
