// Stand-in for the Instabug SDK's InstabugIdentifierResolver: resource ids by name in the host app's package.
package com.instabug.library.util;

import android.content.Context;

public class InstabugIdentifierResolver {

    private final Context context;

    public InstabugIdentifierResolver(Context context) {
        this.context = context;
    }

    public int getIdentifier(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
