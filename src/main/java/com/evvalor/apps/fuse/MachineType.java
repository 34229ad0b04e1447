/*
 * Maps a computer's platform string and model string to a vertical glyph, a horizontal connected
 * or disconnected drawable, or a short common name. All three methods follow one rule. The
 * platform is first compared to PLATFORM_WINDOWS without regard to case. Only a PLATFORM_MAC
 * platform with a non-blank model goes on to a lower-cased substring test against the four
 * identifiers, in a fixed order. Unmatched inputs give null for the drawables and "unknown" for
 * the name.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.evvalor.utilities.Strings;
import com.evvalor.utilities.XLog;

import java.util.Locale;

public class MachineType {

    private static final String PLATFORM_MAC                  = "mac";
    private static final String PLATFORM_WINDOWS              = "win";
    private static final String MACBOOK_IDENTIFIER            = "macbook";
    private static final String IMAC_IDENTIFIER               = "imac";
    private static final String MACPRO_IDENTIFIER             = "macpro";
    private static final String MACMINI_IDENTIFIER            = "macmini";

    /**
     * The selected flag swaps in the red variant of each glyph, and for a Windows platform the
     * model string is ignored. Platform "MAC" with model "MacBookPro11,1" lowercases to
     * "macbookpro11,1", matches MACBOOK_IDENTIFIER and returns macbook_glyph; the other three
     * identifiers all share mac_computer_glyph.
     */
    public static Drawable getGlyphForMachineType(Context context, String platform, String machineType, boolean selected) {
        Resources resources = context.getResources();
        if (PLATFORM_WINDOWS.equalsIgnoreCase(platform)) {
            return resources.getDrawable(selected ? R.drawable.windows_glyph_red : R.drawable.windows_glyph);
        } else if (PLATFORM_MAC.equalsIgnoreCase(platform) && !Strings.isNullOrWhitespace(machineType)) {
            String controlledMachineType = machineType.toLowerCase(Locale.getDefault());
            XLog.x(MachineType.class, "Testing machine type %s", controlledMachineType);
            if (controlledMachineType.contains(MACBOOK_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.macbook_glyph_red : R.drawable.macbook_glyph);
            } else if (controlledMachineType.contains(IMAC_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.mac_computer_glyph_red : R.drawable.mac_computer_glyph);
            } else if (controlledMachineType.contains(MACPRO_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.mac_computer_glyph_red : R.drawable.mac_computer_glyph);
            } else if (controlledMachineType.contains(MACMINI_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.mac_computer_glyph_red : R.drawable.mac_computer_glyph);
            }
        }
        return null;
    }

    /**
     * Uses the same matching as getGlyphForMachineType, but selected picks the connected drawable
     * and unselected the disconnected one; the three non-MACBOOK identifiers share the mac_device
     * pair.
     */
    public static Drawable getHorizontalGlyphForMachineType(Context context, String platform, String machineType, boolean selected) {
        Resources resources = context.getResources();
        if (PLATFORM_WINDOWS.equalsIgnoreCase(platform)) {
            return resources.getDrawable(selected ? R.drawable.windows_device_connected : R.drawable.windows_device_disconnected);
        } else if (PLATFORM_MAC.equalsIgnoreCase(platform) && !Strings.isNullOrWhitespace(machineType)) {
            String controlledMachineType = machineType.toLowerCase(Locale.getDefault());
            if (controlledMachineType.contains(MACBOOK_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.macbook_device_connected : R.drawable.macbook_device_disconnected);
            } else if (controlledMachineType.contains(IMAC_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.mac_device_connected : R.drawable.mac_device_disconnected);
            } else if (controlledMachineType.contains(MACPRO_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.mac_device_connected : R.drawable.mac_device_disconnected);
            } else if (controlledMachineType.contains(MACMINI_IDENTIFIER)) {
                return resources.getDrawable(selected ? R.drawable.mac_device_connected : R.drawable.mac_device_disconnected);
            }
        }
        return null;
    }

    /**
     * Returns the matched constant itself, so a Windows platform yields "win" and callers never
     * see the raw model. Order settles overlaps: "iMacPro1,1" lowercases to "imacpro1,1", which
     * contains both IMAC_IDENTIFIER and MACPRO_IDENTIFIER, and because the IMAC test runs first,
     * "imac" is returned.
     */
    public static String getCommonNameForMachineType(String platform, String machineType) {
        if (PLATFORM_WINDOWS.equalsIgnoreCase(platform)) {
            return PLATFORM_WINDOWS;
        } else if (PLATFORM_MAC.equalsIgnoreCase(platform) && !Strings.isNullOrWhitespace(machineType)) {
            String controlledMachineType = machineType.toLowerCase(Locale.getDefault());
            XLog.x(MachineType.class, "Testing machine type %s", controlledMachineType);
            if (controlledMachineType.contains(MACBOOK_IDENTIFIER)) {
                return MACBOOK_IDENTIFIER;
            } else if (controlledMachineType.contains(IMAC_IDENTIFIER)) {
                return IMAC_IDENTIFIER;
            } else if (controlledMachineType.contains(MACPRO_IDENTIFIER)) {
                return MACPRO_IDENTIFIER;
            } else if (controlledMachineType.contains(MACMINI_IDENTIFIER)) {
                return MACMINI_IDENTIFIER;
            }
        }
        return "unknown";
    }
}
