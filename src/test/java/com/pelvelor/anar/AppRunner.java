package com.pelvelor.anar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric with org.apache.http and the stand-in server left to the normal class loader; starts the server. */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> c) throws InitializationError {
		super(c);
		stubserver.StubServer.ensureRunning();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
				.doNotAcquirePackage("org.apache.http").doNotAcquirePackage("stubserver").build();
	}
}
