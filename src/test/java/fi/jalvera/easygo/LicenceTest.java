package fi.jalvera.easygo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fi.jalvera.easygo.licensing.LicensingManager;
import fi.jalvera.easygo.licensing.LicensingSQLHelper;

public class LicenceTest extends EasyGOTestCase {

	@Test
	public void withoutUserNameACodeIsAskedAndTheRefusedRegistrationShown() throws Exception {
		startEasyGO();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Anna lisenssikoodi", shadowOf(dialog).getMessage());

		((EditText) shadowOf(dialog).getView()).setText("ABCD-1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Lisenssikoodia ei hyväksytty (1)", ShadowToast.getTextOfLatestToast());
		assertEquals("", LicensingManager.getUsername());
	}

	@Test
	public void aRefusedLoginClearsTheUserName() throws Exception {
		LicensingSQLHelper licensing = new LicensingSQLHelper(RuntimeEnvironment.getApplication());
		licensing.checkDB();
		licensing.setUsername("kayttaja");
		licensing.close();
		startEasyGO();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Lisenssi ei ole voimassa", ShadowToast.getTextOfLatestToast());
		assertEquals("", LicensingManager.getUsername());
	}
}
