/*
 * Strips one leading '@' from the requested name and passes the rest, with defType and defPackage
 * unchanged, to ResourcesImpl's own getIdentifier. So "@drawable/name" resolves as
 * "drawable/name", and a null name passes through as null.
 */
package com.evdalia.webeapp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.ResourcesImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host shim: on a device getIdentifier("@drawable/name", null, pkg) finds the drawable (androidfw's
 * ExtractResourceName skips a leading '@'); Robolectric 4.18's port of it does not and answers 0.
 * The app looks its icons up that way (ControlActivity, TappActivity, IcoDialog). Set for every
 * test in robolectric.properties: a ResourcesImpl kept in the sandbox must have one shadow class.
 */
@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
public class DeviceResourceNames extends ShadowArscResourcesImpl {
    @RealObject
    private ResourcesImpl real;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        String n = name != null && name.startsWith("@") ? name.substring(1) : name;
        // Impl's @Direct method reaches the real implementation and bypasses this shadow. Calling
        // real.getIdentifier here would enter this shadow again and recurse without end.
        return reflector(Impl.class, real).getIdentifier(n, defType, defPackage);
    }

    @ForType(ResourcesImpl.class)
    interface Impl {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
