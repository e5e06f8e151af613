// Stand-in for the host platform's class kd.sdk.annotation.SdkDeprecated, written from this project's callers.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 标记已不推荐二次开发使用的 SDK 类型或方法。 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface SdkDeprecated {
}
