/*
 * Static helpers over Android resources and themes: looking up an id by name (with
 * findDrawableForSize building names like "<name>_<size>dp" on top of it), reading theme colors
 * and drawables, tinting a drawable, and choosing a plural string. Name lookup turns the
 * framework's zero "not found" id into a ResourceNotFoundException. The remaining methods do not
 * check their inputs themselves.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class Resources {
    public static class ResourceNotFoundException extends IllegalArgumentException {
        public ResourceNotFoundException(String resourceName) {
            super(String.format("Missing resource '%s'", resourceName));
        }
    }

    public static enum ResourceType {
        DRAWABLE("drawable");

        private String typeName;

        ResourceType(String typeName) {
            this.typeName = typeName;
        }

        public String getName() {
            return typeName;
        }
    }

    public static int findResourceIdByName(Context context, String name, ResourceType resourceType)
            throws ResourceNotFoundException {
        int resourceId = context.getResources().getIdentifier(
            name,
            resourceType.getName(),
            context.getPackageName()
        );
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        if (resourceId == 0) {
            throw new ResourceNotFoundException(name);
        } else {
            return resourceId;
        }
    }

    public static int getThemeColor(Context context, int themeAttributeId) {
        TypedValue outValue = new TypedValue();
        android.content.res.Resources.Theme theme = context.getTheme();
        // Passing true follows attribute references, so data holds the final value, such as a
        // packed color.
        theme.resolveAttribute(themeAttributeId, outValue, true);
        return outValue.data;
    }

    public static Drawable getThemeDrawable(Context context, int themeAttributeId) {
        TypedValue outValue = new TypedValue();
        android.content.res.Resources.Theme theme = context.getTheme();
        // Passing false leaves the referenced resource id in data, which is then loaded as a
        // drawable.
        theme.resolveAttribute(themeAttributeId, outValue, false);
        return context.getResources().getDrawable(outValue.data);
    }

    public static Drawable getTintedDrawable(Context aContext, int drawableId, int colorId) {
        Drawable drawable = aContext.getResources().getDrawable(drawableId);

        if (drawable != null) {
            int tint = aContext.getResources().getColor(colorId);
            // We must mutate, otherwise we get crazy colors
            drawable.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            // Bounds are 0's for some reason.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        return drawable;
    }

    public static int findDrawableForSize(Context context, String name, Integer size) {
        // For example, name "ic_star" and size 24 look up the drawable "ic_star_24dp"; a missing
        // one throws ResourceNotFoundException.
        String resourceName = String.format("%s_%ddp", name, size);
        return Resources.findResourceIdByName(context, resourceName, Resources.ResourceType.DRAWABLE);
    }

    public static String getQuantityAsFormat(Context context, int formatResource, int quantity) {
        // The quantity is passed twice: once to pick the plural form and once as the format
        // argument, so a form like "%d items" gets the number filled in.
        return context.getResources().getQuantityString(formatResource, quantity, quantity);
    }
}
