package it.fenrarel.spesaself;

import it.app3.android.libs.security.crypto.VSCrypto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with VSCrypto left to the JVM's own class loader: its native library can be bound by
 * one class loader only, and each sandbox has its own.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Every sandbox then shares the single VSCrypto class loaded by the JVM, so its native
		// library is bound only once.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(VSCrypto.class.getName()).build();
	}
}
