/*
 * Tests the add-your-company form, which openForm reaches from the categories list's menu and
 * checks is on top. One test walks the form's checks in order and expects one new captured message
 * with name, email, app id 1012 and language. It then expects each contactSender request to be
 * secure and the thanks dialog to lead back to the categories. The other test stops the local
 * server and expects the network error.
 */
package com.beldario.appid1012.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldario.appid1012.host.AppHost;
import com.beldario.appid1012.host.ContactEndpoints;
import com.beldario.appid1012.host.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddYourCompanyTest {

    static AppHost openForm() throws Exception {
        AppHost host = SearchScreens.fromMenu("All categories");
        host.step("menu:categories_add");
        assertEquals("AddYourCompanyActivity", host.stackNames().get(0));
        return host;
    }

    /** Empty fields and an email without @ are refused; a full form is posted over TLS, stored and thanked for. */
    @Test
    public void formIsCheckedThenSentAndStored() throws Exception {
        AppHost host = openForm();
        host.step("click:addyourcompany_send");
        // Sending with nothing typed shows the fill-in message, and texts() is the failure message
        // so a mismatch prints the screen.
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #message Please fill in all fields."));
        // The email field gets a value without @, which is refused before anything is sent.
        SearchScreens.steps(host, "click:OK;type:addyourcompany_name_et=Lindenhof Bakery;type:addyourcompany_edittext=bakery.example;click:addyourcompany_send");
        assertTrue(host.texts().contains("AppCompatTextView #message Invalid email"));
        // Messages are counted from here, because ContactEndpoints.messages is shared across tests
        // and may already hold earlier ones.
        int before = ContactEndpoints.messages.size();

        SearchScreens.steps(host, "click:OK;type:addyourcompany_edittext=owner@bakery.example;click:addyourcompany_send");
        assertEquals(before + 1, ContactEndpoints.messages.size());
        Map<String, String> message = ContactEndpoints.messages.get(before);
        // Only these four fields are posted, in this order.
        assertEquals("{name=Lindenhof Bakery, email=owner@bakery.example, app_id=1012, lang=en}", message.toString());
        // the name and email go over TLS
        for (LocalServer.Request request : host.server.requests) {
            if (request.path.endsWith("/contactSender")) assertTrue(request.secure);
        }
        assertTrue(host.texts().contains("AppCompatTextView #message You are registered. Please check your email."));
        host.step("click:OK");
        assertEquals("CategoriesListActivity", host.stackNames().get(0));
    }

    /** With the server out of reach the form stays, under the network error. */
    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        AppHost host = openForm();
        // With the server stopped, every request fails to connect.
        host.server.stop();
        SearchScreens.steps(host, "type:addyourcompany_name_et=Lindenhof Bakery;type:addyourcompany_edittext=owner@bakery.example;click:addyourcompany_send");
        assertTrue(host.texts().toString(), host.texts().contains("AppCompatTextView #message Network error. Please try again later."));
        host.step("click:OK");
        // OK leaves the filled form open, so it can be sent again.
        assertEquals("AddYourCompanyActivity", host.stackNames().get(0));
    }
}
