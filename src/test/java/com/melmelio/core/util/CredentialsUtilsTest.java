/*
 * Checks how mesh credentials are created and kept: initCredentials builds them from a Parse user
 * and stores them, getCredentialsWithInit returns the stored set, and initDemoCredentials replaces
 * it.
 */
package com.melmelio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CredentialsUtilsTest
{
    @Test
    public void meshCredentialsAreNamedAfterTheUserAndKeptUntilReplaced()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the ParseUser is constructed, as Parse subclasses require.
        ParseObject.registerSubclass(ParseUser.class);
        ParseUser user = new ParseUser();
        user.setObjectId("k3XyZ9abQ1");

        Map<String, String> credentials = CredentialsUtils.initCredentials(app, user);
        // The mesh name is the first eight characters of the object id, so 'k3XyZ9abQ1' gives
        // 'k3XyZ9ab'.
        assertEquals("k3XyZ9ab", credentials.get(CredentialsUtils.KEY_MESH_NAME));
        // Password and LTK are only checked for shape, eight lowercase hex digits, so the test
        // does not depend on their values.
        assertTrue(credentials.get(CredentialsUtils.KEY_MESH_PASSWORD).matches("[0-9a-f]{8}"));
        assertTrue(credentials.get(CredentialsUtils.KEY_MESH_LTK).matches("[0-9a-f]{8}"));
        // A later read returns the same map, which shows the credentials were stored and not built
        // again.
        assertEquals(credentials, CredentialsUtils.getCredentialsWithInit(app));

        // The demo credentials overwrite the stored set, and later reads return them.
        CredentialsUtils.initDemoCredentials(app);
        credentials = CredentialsUtils.getCredentialsWithInit(app);
        assertEquals("DemoMesh", credentials.get(CredentialsUtils.KEY_MESH_NAME));
        assertEquals("1234", credentials.get(CredentialsUtils.KEY_MESH_PASSWORD));
        assertEquals("a1b2c3d4", credentials.get(CredentialsUtils.KEY_MESH_LTK));
    }
}
