/*
 * Runs tests under Robolectric but keeps org.apache.http out of its instrumented loader. Those
 * classes are then taken from the test classpath rather than the Android jar. Every test class
 * shown here uses this runner.
 */
package com.jalvito.hoot;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient rather than android-all's old copy,
 * which the AWS SDK can't use.
 */
public class HootTestRunner extends RobolectricTestRunner {

  public HootTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .build();
  }
}
