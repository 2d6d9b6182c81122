/*
 * Stand-in for the game's native engine, which is not rebuilt here: Robolectric shadows of the
 * project's native hooks (UserManager.fireOn..., ExpansionFileManager.fireOnCheckExpansionFilesFinished
 * and GamePassManager.fireOnLicenseCheckFinished). The engine keeps each call it receives, in
 * order, with its arguments. robolectric.properties registers the shadows.
 */
package nativeengine;

import com.hg.coreframework.ExpansionFileManager;
import com.hg.coreframework.GamePassManager;
import com.hg.coreframework.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records calls to the shadowed native hooks instead of running them. Each shadow method passes
 * its name and arguments to receive, which appends a Call to the shared static list calls in
 * arrival order. Call.toString shows byte arrays by their length and object arrays element by
 * element. Nothing in this class clears calls, so entries pile up until some caller clears the
 * list.
 */
public final class NativeEngine {
    /**
     * One call into the engine: the native method's name and its arguments.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                s.append(i == 0 ? "" : ", ");
                if (arg instanceof byte[]) {
                    s.append(((byte[]) arg).length).append(" bytes");
                } else if (arg instanceof Object[]) {
                    s.append(Arrays.toString((Object[]) arg));
                } else {
                    s.append(arg);
                }
            }
            return s.append(')').toString();
        }
    }

    public static final List<Call> calls = new ArrayList<>();

    private static void receive(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    @Implements(UserManager.class)
    public static final class ShadowUserManager {
        @Implementation
        protected static void fireOnInitFinished() {
            receive("fireOnInitFinished");
        }

        @Implementation
        protected static void fireOnSignIn(String userIdentifier) {
            receive("fireOnSignIn", userIdentifier);
        }

        @Implementation
        protected static void fireOnSignInFailed(String userIdentifier) {
            receive("fireOnSignInFailed", userIdentifier);
        }

        @Implementation
        protected static void fireOnSignOut(String userIdentifier) {
            receive("fireOnSignOut", userIdentifier);
        }

        @Implementation
        protected static void fireOnSignOutFailed(String userIdentifier) {
            receive("fireOnSignOutFailed", userIdentifier);
        }

        @Implementation
        protected static void fireOnAvatarReceived(String userIdentifier, int width, int height, byte[] pngData) {
            receive("fireOnAvatarReceived", userIdentifier, width, height, pngData);
        }

        @Implementation
        protected static void fireOnAvatarFailed(String userIdentifier) {
            receive("fireOnAvatarFailed", userIdentifier);
        }

        @Implementation
        protected static void fireOnShowAchievementsFinished(String userIdentifier) {
            receive("fireOnShowAchievementsFinished", userIdentifier);
        }

        @Implementation
        protected static void fireOnShowAchievementsFailed(String userIdentifier) {
            receive("fireOnShowAchievementsFailed", userIdentifier);
        }

        @Implementation
        protected static void fireOnAchievementsReceived(String userIdentifier, String[] achievementData) {
            receive("fireOnAchievementsReceived", userIdentifier, achievementData);
        }

        @Implementation
        protected static void fireOnAchievementsFailed(String userIdentifier) {
            receive("fireOnAchievementsFailed", userIdentifier);
        }
    }

    @Implements(ExpansionFileManager.class)
    public static final class ShadowExpansionFileManager {
        @Implementation
        protected static void fireOnCheckExpansionFilesFinished() {
            receive("fireOnCheckExpansionFilesFinished");
        }
    }

    @Implements(GamePassManager.class)
    public static final class ShadowGamePassManager {
        @Implementation
        protected static void fireOnLicenseCheckFinished() {
            receive("fireOnLicenseCheckFinished");
        }
    }
}
