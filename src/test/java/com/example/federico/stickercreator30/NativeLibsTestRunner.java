package com.example.federico.stickercreator30;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that loads OpenCV / JavaCPP classes from the application class loader instead of
 * each sandbox's: a JNI library binds to the first class loader that loads it, so a second sandbox
 * (another LooperMode, other shadows, ...) would otherwise hit UnsatisfiedLinkError on Mat.n_Mat().
 */
public class NativeLibsTestRunner extends RobolectricTestRunner {
    public NativeLibsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                // a class entry too: InstrumentationConfiguration.equals() ignores package entries, so
                // without it a sandbox made earlier by the plain runner would be reused
                .doNotAcquireClass("org.opencv.core.Mat")
                .doNotAcquirePackage("org.opencv.core.")
                .doNotAcquirePackage("org.opencv.imgproc.")
                .doNotAcquirePackage("org.bytedeco.")
                .build();
    }
}
