package net.minecraft;

/**
 * Stand-in for the game's system toast: shows a title and a line on the toast manager.
 */
public final class class_370 {

    private class_370() {
    }

    public static void method_27024(class_310.ToastManager toasts, class_9037 type, class_2561 title, class_2561 text) {
        toasts.shown.add(title + ": " + text);
    }

    public static final class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
