/*
 * Holds the per-child layout values of a CoordinatorLayout child: gravity, anchor, keyline, inset
 * edges and an a_2 instance. The attribute-set constructor reads these from styled attributes.
 * When a class name is given, it resolves the name against the app or widget package, finds a
 * public constructor and instantiates it with the context and attributes. Constructors are cached
 * per thread. The remaining constructors copy only the base size and margins, and
 * isBlockingInteraction maps an interaction type to one of two flags.
 */
package coordinator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import core.Strings;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import coordinator.a_2;

/* Layout parameters for children of a CoordinatorLayout, including the
   behavior named by the layout attributes. */
public final class LayoutParams extends ViewGroup.MarginLayoutParams {
    public a_2 behavior;
    public boolean behaviorResolved = false;

    /**
     * Both gravity fields default to 0, and keyline defaults to -1 when its attribute is absent.
     * For anchorId, -1 means unset and matches the getResourceId default used below.
     */
    public int gravity = 0;
    public int anchorGravity = 0;
    public int keyline = -1;

    public int anchorId = -1;

    public View anchorView;
    public View dodgeView;

    public boolean blocksTouchEvents;
    public boolean blocksNestedScroll;

    public int insetEdge = 0;
    public int dodgeInsetEdges = 0;
    public int insetLeft;
    public int insetTop;

    public final Rect insetsRect = new Rect();

    public LayoutParams() {
        // -2 is WRAP_CONTENT, used here for both width and height.
        super(-2, -2);
    }

    public LayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, p0.a_2.b);
        gravity = typedArray.getInteger(0, 0);
        anchorId = typedArray.getResourceId(1, -1);
        anchorGravity = typedArray.getInteger(2, 0);
        keyline = typedArray.getInteger(6, -1);
        insetEdge = typedArray.getInt(5, 0);
        dodgeInsetEdges = typedArray.getInt(4, 0);
        // This is true whenever the attribute exists, even if its value is empty. An empty name
        // leaves behavior null instead of failing.
        behaviorResolved = typedArray.hasValue(3);
        if (behaviorResolved) {
            String name = typedArray.getString(3);
            a_2 parsed;
            if (TextUtils.isEmpty(name)) {
                parsed = null;
            } else {
                // Relative class names resolve against the app package or the widget package.
                if (name.startsWith(".")) {
                    // For example, ".MyBehavior" in package org.sample becomes
                    // "org.sample.MyBehavior".
                    name = context.getPackageName() + name;
                } else if (name.indexOf('.') < 0) {
                    // A name with no dot, such as "Foo", becomes the CoordinatorLayout.a0 value
                    // plus ".Foo". If that value is empty, "Foo" is used as is, and names already
                    // containing an inner dot are never changed.
                    String widgetPackage = CoordinatorLayout.a0;
                    if (!TextUtils.isEmpty(widgetPackage)) {
                        name = widgetPackage + "." + name;
                    }
                }
                try {
                    // Constructors are cached per thread by class name.
                    ThreadLocal constructors = CoordinatorLayout.c0;
                    Map map = (Map) constructors.get();
                    if (map == null) {
                        map = new HashMap<>();
                        constructors.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(name);
                    if (constructor == null) {
                        // On a cache miss, the class is loaded without initializing it through the
                        // context's class loader. The constructor is then stored, so later
                        // inflations of the same name on this thread skip the reflective lookup.
                        constructor = Class.forName(name, false, context.getClassLoader())
                                .getConstructor(CoordinatorLayout.b0);
                        constructor.setAccessible(true);
                        map.put(name, constructor);
                    }
                    parsed = (a_2) constructor.newInstance(context, attributeSet);
                } catch (Exception e) {
                    // Any failure in class lookup, constructor lookup or construction is rethrown
                    // unchecked with the resolved name, which stops inflation.
                    throw new RuntimeException(Strings.concat("Could not inflate Behavior subclass ", name), e);
                }
            }
            behavior = parsed;
        }
        typedArray.recycle();
        // This runs after the TypedArray is recycled, and only when an instance was actually
        // built.
        if (behavior != null) {
            behavior.c(this);
        }
    }

    /**
     * Only width, height and margins are copied. Gravity, anchor, behavior and every other field
     * here start from their initializer defaults.
     */
    public LayoutParams(LayoutParams layoutParams) {
        super(layoutParams);
    }

    public LayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
    }

    public LayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    /**
     * Type 0 reports blocksTouchEvents, type 1 reports blocksNestedScroll, and any other value
     * returns false.
     */
    public boolean isBlockingInteraction(int type) {
        switch (type) {
            case 1:
                return blocksNestedScroll;
            case 0:
                return blocksTouchEvents;
            default:
                return false;
        }
    }
}
