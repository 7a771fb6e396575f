// Stand-in for React Native's com.facebook.react.bridge.ReactMethod (the host's, not this app's code):
// marks the methods that the JS side may call; only a blocking synchronous one hands JS its return value.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {

    boolean isBlockingSynchronousMethod() default false;
}
