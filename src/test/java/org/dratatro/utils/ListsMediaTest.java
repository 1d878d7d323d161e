/*
 * Exercises the list screens and media features of a connected session. The fragment starts an
 * activity for a result, the test builds that activity from the recorded intent, and it waits for
 * its list dialog or view. A row click is then fed back through onActivityResult with the right
 * request code. Media is checked end to end: photos, videos and audio are uploaded to the site,
 * and their links show up in the room. Received links open a photo dialog, an audio player or a
 * view intent.
 */
package org.dratatro.utils;

import static android.Manifest.permission.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import org.dratatro.*;
import org.dratatro.activity.*;
import org.dratatro.adapter.ConversationPagerAdapter;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

public class ListsMediaTest extends AppHarness {
	MainActivity main;
	ListView list;

	Intent started() {
		// Each call consumes the next activity that main started for a result, so calls must
		// follow the starts in order.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	void ok(int code, Intent data) {
		// Fakes the started activity returning OK. The request codes used here are 1 for a room
		// pick, 2 for a user page, 3 for a user action, 5 for a tab pick, 100 to 103 for camera
		// and gallery, and 999 for audio.
		fragment().onActivityResult(code, Activity.RESULT_OK, data);
	}

	void menu(int id) {
		// The item carries only an id, so this reaches the handler even when the real item would
		// be hidden.
		fragment().onOptionsItemSelected(new RoboMenuItem(id));
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	<T extends Activity> T build(Class<T> type, Intent i) {
		return Robolectric.buildActivity(type, i).setup().get();
	}

	Activity open(Class<? extends Activity> type, Intent i) {
		// Resetting first makes dialog() see only the dialog shown by this activity.
		ShadowAlertDialog.reset();
		Activity a = build(type, i);
		// ProgressDialog is itself an AlertDialog, so the wait skips the loading dialog and stops
		// at the list dialog.
		idleUntil("list", () -> dialog() != null && !(dialog() instanceof ProgressDialog));
		list = (ListView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1);
		return a;
	}

	List<String> entries() {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) l.add(list.getItemAtPosition(i).toString());
		return l;
	}

	Intent pick(Activity a, int i) {
		list.performItemClick(null, i, 0);
		// The picked row comes back as the intent the activity set as its result.
		return shadowOf(a).getResultIntent();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	ViewPager pager() {
		return main.findViewById(R.id.pager);
	}

	String tab() {
		return pager().getAdapter().getPageTitle(pager().getCurrentItem()).toString();
	}

	boolean shown(String conversation, String text) {
		// Searches the conversation's history rather than the views, so it also works for tabs
		// that are not on screen.
		return server().getConversation(conversation).getHistory().stream().anyMatch(m -> m.getText().contains(text));
	}

	UserActivity user(Intent picked) {
		// The user page is started from the fragment's result handler, and the wait ends when the
		// top drawable of the nickname, the photo, is set.
		ok(2, picked);
		UserActivity u = build(UserActivity.class, started());
		idleUntil("photo", () -> ((TextView) u.findViewById(R.id.nickname)).getCompoundDrawables()[1] != null);
		return u;
	}

	void act(int id, String user) {
		ok(3, new Intent().putExtra("action", id).putExtra("user", user));
	}

	IrcClient join(String name) throws IOException {
		IrcClient c = new IrcClient(name);
		c.send("JOIN " + room);
		// 366 ends the NAMES list, so the client is in the room before the test goes on.
		c.expect("366");
		return c;
	}

	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed at quality 90 yields a real JPEG of exactly w by h pixels.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static String post(String query, byte[] body) throws IOException {
		URLConnection c = new URL(SiteRouting.SITE + "upload.php?" + query).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		// The trimmed response body is what viewing sends as a message, so it is expected to be a
		// link.
		return new String(c.getInputStream().readAllBytes()).trim();
	}

	@Test
	public void roomList() throws Exception {
		main = connect();
		menu(R.id.join);
		Activity a = open(ListaSalas.class, started());
		// The loading dialog must be gone once the list is shown.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// Adult rooms stay hidden until the "adulto" preference is set.
		assertFalse(entries().contains("#adultos (25)"));
		// The list load records the time 60 seconds ahead in seconds, allowing 2 seconds of drift.
		assertEquals(System.currentTimeMillis() / 1000 + 60, server().tempo, 2);
		// Entries read "name (users)", so "#amizade (18)" selects that room for the join.
		ok(1, pick(a, entries().indexOf("#amizade (18)")));
		// back from ListaSalas (unbinding calls no onServiceDisconnected on Android)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		getInstrumentation().callActivityOnPause(main);
		getInstrumentation().callActivityOnResume(main);
		idleUntil("tab", () -> tab().equals("#amizade"));
		prefs().edit().putBoolean("adulto", true).commit();
		// Adds a cached adult room with one user, which then shows as "#c (1)" beside "#adultos
		// (25)".
		server().cache_lista_salas.put(new JSONObject("{channel:'#c',adult:true,users:1}"));
		((TextView) main.findViewById(R.id.input)).setText("/list");
		click(R.id.send);
		open(ListaSalas.class, started());
		assertTrue(entries().containsAll(List.of("#adultos (25)", "#c (1)")));
	}

	@Test
	public void usersList() throws Exception {
		String a = "a" + nick;
		// The photo is uploaded before connecting, so the user page later finds it.
		post("tipo=perfil&remetente=" + a, jpeg(30, 30));
		try (IrcClient ca = join(a)) {
			main = connect();
			ca.send("PRIVMSG " + nick + " :oi");
			idleUntil("query", () -> pager().getAdapter().getCount() > 2);
			ca.send("PRIVMSG " + nick + " :oi");
			idleUntil("mention", () -> server().getConversation(a).getNewMentions() > 1);
			service.getConnection(1).mascara_bloqueada.put("127.0.0.1", a);
			click(R.id.usuarios);
			Activity us = open(UsersActivity.class, started());
			// Entries carry the op prefix, the unread count of 2 and the block mark.
			assertEquals(List.of("@" + a + " (2 mensagens) (bloqueado)", nick + " (bloqueado)"), entries());
			UserActivity u = user(pick(us, 0));
			assertEquals("@" + a, ((TextView) u.findViewById(R.id.nickname)).getText().toString());
			// A plain user's page offers 3 actions, and after we get +o it offers 9.
			assertEquals(3, u.getListAdapter().getCount());
			ca.send("MODE " + room + " +o " + nick);
			idleUntil("op", () -> shown(room, "+o " + nick));
			click(R.id.usuarios);
			assertEquals(9, user(pick(open(UsersActivity.class, started()), 0)).getListAdapter().getCount());
		}
		String[] all = {"z", "+v", "%h", "@+o", "&a", "~q", "!~b"};
		open(UsersActivity.class, new Intent(app, UsersActivity.class).putExtra("users", all).putExtra("meunick", "z"));
		// Prefixes rank ! ~ & @ % + and then none, and a nick with several prefixes keeps only its
		// first: "@+o" shows as "@o" and "!~b" as "!b".
		assertEquals(List.of("!b", "~q", "&a", "@o", "%h", "+v", "z"), entries());
	}

	@Test
	public void userActions() throws Exception {
		main = connect();
		String b = "b" + nick;
		try (IrcClient cb = join(b)) {
			String[] sent = {"MODE " + room + " +o", "-o", "+v", "-v", "+b", "KICK " + room};
			for (int i = 0; i < 6; i++) {
				// Maps the loop to action ids 3, 4, 5, 6, then 8 and 7, so i=4 gives 12-4=8 for +b
				// and i=5 gives 7 for the kick.
				act(i < 4 ? i + 3 : 12 - i, "+" + b);
				cb.expect(sent[i] + " " + b);
			}
			idleUntil("kick", () -> shown(room, b + " foi expulso por " + nick));
			// Action 1 puts "nick: " in the input, dropping the "@" prefix.
			act(1, "@" + b);
			idleUntil("input", () -> fragment().getView().<TextView>findViewById(R.id.input).getText().toString().equals(b + ": "));
			act(2, b);
			idleUntil("query", () -> tab().equals(b));
			// Action 9 blocks the user by mask and action 10 unblocks, which empties
			// mascara_bloqueada.
			act(9, b);
			idleUntil("block", () -> shown(b, "Tu bloqueou " + b + " pelo IP 127.0.0.1"));
			act(10, b);
			idleUntil("unblock", () -> shown(b, "Tu desbloqueou") && service.getConnection(1).mascara_bloqueada.isEmpty());
		}
	}

	@Test
	public void openTabs() throws Exception {
		main = connect();
		String b = "b" + nick;
		try (IrcClient cb = new IrcClient(b)) {
			cb.send("PRIVMSG " + nick + " :oi");
			idleUntil("query", () -> pager().getAdapter().getCount() > 2);
			pager().setCurrentItem(2);
			cb.send("JOIN " + room);
			cb.send("PRIVMSG " + room + " :ola");
			idleUntil("message", () -> shown(room, "ola"));
			click(R.id.usuarios);
			// With a query tab current, the users button starts AbasActivity, which lists the open
			// tabs instead of the room users.
			Activity a = open(AbasActivity.class, started());
			assertEquals(List.of(room + " (2 mensagens)", b), entries());
			ok(5, pick(a, 0));
			idleUntil("tab", () -> tab().equals(room));
		}
	}

	@Test
	public void banList() throws Exception {
		main = connect();
		try (IrcClient cb = join("b" + nick)) {
			service.getConnection(1).sendRawLine("MODE " + room + " +b x!*@*");
			cb.expect("+b");
			// Item visibility is computed when the menu is prepared, so each poll invalidates it
			// until the ban list makes the item show.
			idleUntil("menu", () -> {
				main.invalidateOptionsMenu();
				return main.getToolbar().getMenu().findItem(R.id.banimentos).isVisible();
			});
			menu(R.id.banimentos);
			// This activity is started on the application rather than for a result on main.
			idleUntil("bans", () -> shadowOf(app).peekNextStartedActivity() != null);
			ListView l = build(BanimentosActivity.class, shadowOf(app).getNextStartedActivity()).getListView();
			l.performItemClick(null, 1, 0);
			cb.expect("MODE " + room + " -b x!*@*");
		}
	}

	void ready(String privacy) throws Exception {
		prefs().edit().putString("politicaprivacidade", privacy).commit();
		main = connect();
		// Granting camera, audio and storage keeps permission prompts out of the media flows.
		shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE);
	}

	@Test
	public void privacyDialog() throws Exception {
		ready("");
		// With the policy not yet accepted, send shows the privacy dialog, and declining it only
		// closes the dialog.
		click(R.id.send);
		assertEquals("Política de Privacidade", shadowOf(dialog()).getTitle());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil("closed", () -> !dialog().isShowing());
		click(R.id.foto);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("options", () -> "Escolha uma opção".equals(shadowOf(dialog()).getTitle()));
		// Accepting stores "sim" and goes straight on to the photo options.
		assertEquals("sim", prefs().getString("politicaprivacidade", ""));
		// no photo file can be made: no camera is started
		File pictures = main.getExternalFilesDir("Pictures");
		// Replacing the Pictures folder with a plain file means no photo file can be made.
		assertTrue(pictures.delete() && pictures.createNewFile());
		shadowOf(dialog()).clickOnItem(1);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	// FileProvider keeps the folders of an earlier test
	Intent option(int which, byte[] photo) throws Exception {
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		click(R.id.foto);
		shadowOf(dialog()).clickOnItem(which);
		Intent camera = started();
		if (photo != null) {
			Uri out = camera.getParcelableExtra("output");
			// Stands in for the camera by writing the photo to the file named by the output Uri's
			// last segment.
			Files.write(new File(main.getExternalFilesDir("Pictures"), out.getLastPathSegment()).toPath(), photo);
		}
		return camera;
	}

	Intent file(String name) throws IOException {
		File f = new File(main.getCacheDir(), name);
		// The file's content is its own name, and its path goes in the "data" extra.
		Files.write(f.toPath(), name.getBytes());
		return new Intent().putExtra("data", f.getPath());
	}

	@Test
	public void mediaUpload() throws Exception {
		ready("sim");
		try (IrcClient c = join("c" + nick)) {
			for (int which = 1; which <= 2; which++) {
				// Options 1 and 2 return under request codes 101 and 102.
				option(which, jpeg(2000, 100));
				ok(100 + which, null);
				String link = c.expect("PRIVMSG " + room + " :https://midias.example/m/").split(" :")[1];
				// A 2000-pixel-wide photo arrives 1024 wide through option 1 but keeps its 2000
				// width through option 2.
				assertEquals(which == 1 ? 1024 : 2000, BitmapFactory.decodeStream(new URL(link).openStream()).getWidth());
				idleUntil("link", () -> shown(room, link));
			}
			// Option 4 starts the camera with the "camera" extra set to 1, and its video returns
			// under code 103.
			assertEquals(1, option(4, null).getIntExtra("camera", -1));
			ok(103, file("v.mp4"));
			assertTrue(c.expect("PRIVMSG " + room).endsWith(".mp4"));
			// With an empty input, send starts the Microfone recorder instead.
			click(R.id.send);
			Microfone mic = build(Microfone.class, started());
			Button record = mic.findViewById(R.id.btRecord);
			record.performClick();
			getInstrumentation().callActivityOnPause(mic);
			Thread.sleep(1500);
			idleUntil("countdown", () -> true);
			// Pausing while recording stops it, and the button shows "Gravar" again.
			assertEquals("Gravar", record.getText().toString());
			ok(999, file("a.m4a"));
			assertTrue(c.expect("PRIVMSG " + room).endsWith(".m4a"));
			// A path with no file behind it ends in the "Falha no envio" toast.
			ok(999, new Intent().putExtra("data", "/sem/arquivo.m4a"));
			idleUntil("toast", () -> "Falha no envio".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void profilePhoto() throws Exception {
		ready("sim");
		byte[] jpeg = jpeg(60, 60);
		option(0, jpeg);
		ok(100, null);
		idleUntil("toast", () -> "Foto de perfil atualizada".equals(ShadowToast.getTextOfLatestToast()));
		// Option 0 under code 100 uploads the profile photo, which the site then serves byte for
		// byte under the nick.
		assertArrayEquals(jpeg, new URL("https://chat-site.example/chat/u/" + nick + ".jpg").openStream().readAllBytes());
		user(new Intent().putExtra("user", nick).putExtra("meunick", nick));
		act(2, nick);
		ImageView thumb = main.findViewById(R.id.foto_pvt);
		// A query with our own nick shows the small photo beside the tab.
		idleUntil("thumbnail", () -> tab().equals(nick) && thumb.isShown() && thumb.getDrawable() != null);
	}

	@Test
	public void viewing() throws Exception {
		String video = "https://midias.example/m/v.mp4";
		main = connect();
		try (IrcClient c = join("c" + nick)) {
			c.send("PRIVMSG " + room + " :" + post("tipo=foto", jpeg(40, 40)));
			c.send("PRIVMSG " + room + " :" + post("tipo=audio", "som".getBytes()));
			c.send("PRIVMSG " + room + " :" + video);
			idleUntil("links", () -> shown(room, video));
		}
		// Finds the pager child whose adapter is the room's, since pager children are not in tab
		// order.
		ListView page = null;
		for (int i = 0; i < pager().getChildCount(); i++) {
			ListView l = (ListView) pager().getChildAt(i);
			if (l.getAdapter() == ((ConversationPagerAdapter) pager().getAdapter()).getItemAdapter(room)) page = l;
		}
		int n = page.getCount();
		// The last three rows are the photo, audio and video links, so n - 3 is the photo, which
		// opens a plain Dialog.
		page.performItemClick(null, n - 3, 0);
		idleUntil("photo", () -> ShadowDialog.getLatestDialog().getClass() == Dialog.class);
		// A 1000 ms duration lets the shadow player prepare, so the first button reads "Pausar"
		// while playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		page.performItemClick(null, n - 2, 0);
		Activity a = build(AudioMensagem.class, shadowOf(main).getNextStartedActivity());
		idleUntil("player", () -> a.findViewById(R.id.player_layout) != null);
		assertEquals("Pausar", ((TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.player_layout)).getChildAt(0)).getChildAt(0)).getText());
		Activity failed = build(AudioMensagem.class, new Intent().putExtra("URL_AUDIO", "https://midias.example/m/nada.m4a"));
		// An audio URL with nothing behind it makes the player activity finish.
		idleUntil("failed audio closes", failed::isFinishing);
		page.performItemClick(null, n - 1, 0);
		Intent i = shadowOf(main).getNextStartedActivity();
		// The video link is handed to another app as ACTION_VIEW with the URL as data.
		assertEquals(Intent.ACTION_VIEW + video, i.getAction() + i.getDataString());
	}

	@Test
	public void photoSiteUpdate() throws Exception {
		post("tipo=perfil&remetente=m" + nick + "&mascara=m" + nick, nick.getBytes());
		prefs().edit().putString("mascara", "m" + nick).commit();
		connect();
		idleUntil("mask", () -> "127.0.0.1".equals(prefs().getString("mascara", "")));
		// The site keeps profile photos in a masks folder named after each mask, under SITE_DATA
		// or target/site-data.
		File masks = new File(System.getenv().getOrDefault("SITE_DATA", "target/site-data"), "masks");
		assertFalse(new File(masks, "m" + nick + ".jpg").exists());
		// After connecting, the photo stored under the old mask is moved to the new mask
		// 127.0.0.1.
		assertArrayEquals(nick.getBytes(), Files.readAllBytes(new File(masks, "127.0.0.1.jpg").toPath()));
	}
}
