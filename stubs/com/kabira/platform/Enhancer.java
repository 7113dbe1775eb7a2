// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import static net.bytebuddy.matcher.ElementMatchers.declaresMethod;
import static net.bytebuddy.matcher.ElementMatchers.inheritsAnnotation;
import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.isStatic;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.not;

import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Method;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.utility.JavaModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class enhancer: registers managed objects when constructed and queues calls of
 * {@link Asynchronous} methods. Public only because enhanced classes call it; not an API.
 */
public final class Enhancer {
    private static final Logger logger = LoggerFactory.getLogger(Enhancer.class);

    /** Set while the engine runs a queued call, so that call reaches its body. */
    private static final ThreadLocal<Boolean> s_passThrough = ThreadLocal.withInitial(() -> false);

    private Enhancer() {
    }

    /**
     * Installs the enhancer on the running JVM; classes already loaded are retransformed.
     */
    static void install() {
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                // Classes loaded while the enhancer is installed are found on a later pass.
                .with(AgentBuilder.RedefinitionStrategy.DiscoveryStrategy.Reiterating.INSTANCE)
                // Matching reads class files, so it loads no class (a class loaded while
                // matching would not be enhanced).
                .with(AgentBuilder.DescriptionStrategy.Default.POOL_ONLY)
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module,
                            boolean loaded, Throwable throwable) {
                        logger.warn("Cannot enhance {}", typeName, throwable);
                    }
                })
                .ignore(nameStartsWith("net.bytebuddy.").or(nameStartsWith("java."))
                        .or(nameStartsWith("jdk.")).or(nameStartsWith("sun."))
                        .or(nameStartsWith("com.sun.")).or(nameStartsWith("org.slf4j.")))
                .type(not(isInterface()).and(inheritsAnnotation(Managed.class)
                        .or(declaresMethod(isAnnotatedWith(Asynchronous.class)))))
                .transform((builder, type, classLoader, module, protectionDomain) -> {
                    // A bridge that javac makes in a subclass for an inherited method looks like
                    // that method here; advising it too would queue the call again when it runs.
                    DynamicType.Builder<?> enhanced = builder.visit(Advice.to(AsyncAdvice.class)
                            .on(isAnnotatedWith(Asynchronous.class).and(not(isStatic())).and(isDeclaredBy(type))));
                    if (type.getInheritedAnnotations().isAnnotationPresent(Managed.class)) {
                        enhanced = enhanced.visit(Advice.to(ConstructorAdvice.class).on(isConstructor()));
                    }
                    return enhanced;
                })
                .installOn(ByteBuddyAgent.install());
    }

    /**
     * Registers the object when the constructor of its own class ends.
     * @param obj the object constructed
     * @param type the class declaring the constructor
     */
    public static void constructed(Object obj, Class<?> type) {
        if (obj.getClass() == type) {
            ObjectStore.INSTANCE.register(obj);
        }
    }

    /**
     * Queues an asynchronous call, unless the engine is running it now.
     * @param target the object called
     * @param method the method called
     * @param args the arguments
     * @return true if the call was queued and its body must be skipped
     */
    public static boolean intercept(Object target, Method method, Object[] args) {
        if (s_passThrough.get()) {
            s_passThrough.set(false);
            return false;
        }
        Engine.enqueue(target, method, args);
        return true;
    }

    static void invoke(Object target, Method method, Object[] args) throws ReflectiveOperationException {
        method.setAccessible(true);
        s_passThrough.set(true);
        try {
            method.invoke(target, args);
        } finally {
            s_passThrough.set(false);
        }
    }

    /**
     * Advice at the normal exit of constructors of managed classes.
     */
    public static final class ConstructorAdvice {
        private ConstructorAdvice() {
        }

        /**
         * @param self the object constructed
         * @param type the class declaring the constructor
         */
        @Advice.OnMethodExit
        public static void exit(@Advice.This Object self, @Advice.Origin Class<?> type) {
            Enhancer.constructed(self, type);
        }
    }

    /**
     * Advice at the entry of {@link Asynchronous} methods.
     */
    public static final class AsyncAdvice {
        private AsyncAdvice() {
        }

        /**
         * @param self the object called
         * @param method the method called
         * @param args the arguments
         * @return true to skip the body
         */
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static boolean enter(@Advice.This Object self, @Advice.Origin Method method,
                @Advice.AllArguments Object[] args) {
            return Enhancer.intercept(self, method, args);
        }
    }
}
