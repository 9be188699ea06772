/*
 * Tests for WizardActivity's last page. openLastPage checks there are five pages and steps the
 * pager to index 4. The tests then check which of the ok, skip and exit buttons show with and
 * without a Facebook token, the privacy links, and how a login result or error changes the
 * tutorial and authorization marks.
 */
package it.zalvora.pikablink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.R;
import it.zalvora.pikablink.utils.H;

public class WizardActivityTest extends AppTest {

    private static WizardActivity openLastPage() {
        WizardActivity wizard = Robolectric.setupActivity(WizardActivity.class);
        ViewPager pager = wizard.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Pages are selected one at a time, from 1 to 4, rather than jumping straight to the last.
        for (int page = 1; page < 5; page++) pager.setCurrentItem(page);
        waitFor(() -> pager.getCurrentItem() == 4);
        return wizard;
    }

    @Test
    public void theLastPageOffersFacebookSkipAndThePrivacyLinks() {
        WizardActivity wizard = openLastPage();
        ViewPager pager = wizard.findViewById(R.id.pager);
        List<String> texts = new ArrayList<>();
        // Every page kept as a pager child is read. Together their texts must contain all of
        // R.array.wizard_texts.
        for (int page = 0; page < pager.getChildCount(); page++)
            texts.add(((TextView) pager.getChildAt(page).findViewById(R.id.wizard_text)).getText().toString());
        assertTrue(texts.containsAll(List.of(wizard.getResources().getStringArray(R.array.wizard_texts))));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.imageButton_ok).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.exit).getVisibility());

        TextView terms = wizard.findViewById(R.id.term_and_condition);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // The terms text carries two clickable spans. The first opens PrivacyActivity, and that
        // screen's back button finishes it.
        assertEquals(2, links.length);
        links[0].onClick(terms);
        Intent privacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyActivity privacyScreen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        privacyScreen.findViewById(R.id.back_button).performClick();
        assertTrue(privacyScreen.isFinishing());

        wizard.findViewById(R.id.skip).performClick();
        // Skipping marks the tutorial completed and starts HomeActivity.
        assertTrue(H.wasTutorialCompleted(wizard));
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAFacebookTokenTheLastPageOffersClose() {
        // The token is set before the wizard opens, so the last page hides skip and its exit
        // button completes the tutorial.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-mario", Set.of("email")));
        WizardActivity wizard = openLastPage();
        assertEquals(View.GONE, wizard.findViewById(R.id.skip).getVisibility());
        wizard.findViewById(R.id.exit).performClick();
        assertTrue(H.wasTutorialCompleted(wizard));
    }

    @Test
    public void aFacebookLoginLinksTheAccountAndOpensHome() {
        WizardActivity wizard = openLastPage();
        wizard.findViewById(R.id.imageButton_ok).performClick();
        Intent login = shadowOf(wizard).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());

        // A result carrying only a token is enough for the wizard to finish, record the
        // authorization as 1, mark the tutorial done and start HomeActivity.
        shadowOf(wizard).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-mario"));
        waitFor(() -> wizard.isFinishing());
        assertEquals(1, H.wasFacebookLoginAuthorized(wizard));
        assertTrue(H.wasTutorialCompleted(wizard));
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFacebookErrorRevokesTheAuthorization() {
        WizardActivity wizard = openLastPage();
        // The authorization is granted first, so reading 0 after the error result shows it was
        // revoked, not just never set.
        H.markGrantFacebookAuthorization(wizard);
        wizard.findViewById(R.id.imageButton_ok).performClick();
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "login refused"));
        assertEquals(0, H.wasFacebookLoginAuthorized(wizard));
    }
}
