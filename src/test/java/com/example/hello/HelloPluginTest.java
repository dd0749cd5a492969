/*
 * Tests the hello plug-in's platform version call and its document open and save calls against a
 * system picker faked with Robolectric. A content provider under the authority documents serves
 * temporary files by the URI's last path segment. appWithPicker registers a picker activity for
 * the open and create actions before the app starts. pick sends the call, checks the started
 * picker intent, answers it with a result and waits for the plug-in's reply map, whose statusCode
 * the tests check.
 */
package com.example.hello;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import com.example.evnevexV3.Dart;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HelloPluginTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** The documents that the picker offers: files of the test, each with its MIME type. */
  public static class Documents extends ContentProvider {
    /**
     * Static maps shared between document(), which fills them, and the provider, which Robolectric
     * instantiates itself. Both are keyed by file name.
     */
    static final Map<String, File> files = new HashMap<>();
    static final Map<String, String> types = new HashMap<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      // An unknown name yields a null type.
      return types.get(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // parseMode turns the caller's mode string, such as "r" or "w", into the open flags for the
      // temp file.
      return ParcelFileDescriptor.open(files.get(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // Query, insert, delete and update give empty answers.
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private Uri document(String name, String type, String text) throws Exception {
    File file = folder.newFile(name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    Documents.files.put(name, file);
    Documents.types.put(name, type);
    return Uri.parse("content://documents/" + name);
  }

  /** The app on a phone with a system picker for opening and creating documents. */
  private static Dart appWithPicker() {
    // The provider is registered before the picker and the app start, so URIs from document()
    // resolve.
    Robolectric.setupContentProvider(Documents.class, "documents");
    // The picker gets filters for the open and create actions, with the default and openable
    // categories and any MIME type, so the plug-in's intents find a handler. Without it,
    // openCSVFile answers statusCode 3 as in noPickerCancelledAndAnotherType.
    ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
    for (String action : new String[] {Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT}) {
      IntentFilter filter = new IntentFilter(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      filter.addCategory(Intent.CATEGORY_OPENABLE);
      try {
        // addDataType declares a checked exception for malformed types, so the catch only turns it
        // into an AssertionError.
        filter.addDataType("*/*");
      } catch (IntentFilter.MalformedMimeTypeException e) {
        throw new AssertionError(e);
      }
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
    }
    return new Dart();
  }

  /** Calls the method, lets the picker answer and waits for the plug-in's answer. */
  private static Map<?, ?> pick(Dart dart, String method, Object arguments, String action, int resultCode, Uri picked) {
    Dart.Reply reply = new Dart.Reply();
    // invokeMethod is called directly rather than through call, because the reply only comes after
    // the picker's result is delivered.
    dart.executor.invokeMethod("hello", method, arguments, reply);
    ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    // The result carries the picked URI as data, or no intent at all when picked is null, as for a
    // cancel.
    shadowOf(dart.activity).receiveResult(started.intent, resultCode, picked == null ? null : new Intent().setData(picked));
    // await keeps idling the main looper until the reply arrives, within its 20 second limit.
    Dart.await(() -> reply.answered);
    return (Map<?, ?>) reply.value;
  }

  private static Map<String, Object> save(String name, String data, String type) {
    // The map carries the file name, the data text and a short type string such as json, xml or
    // txt.
    return Dart.map("name", name, "data", data, "type", type);
  }

  @Test
  public void job10_platformVersion() {
    assertEquals("Android 15", new Dart().call("hello", "getPlatformVersion", null).value);
  }

  private void assertOpened(Dart dart, String method, String name, String mimeType, String type, String text) throws Exception {
    // The content comes back with a trailing newline added, so "time;value\n1;20.5\n2;21.0"
    // returns ending in "2;21.0\n". type is the short type string, not the MIME type.
    Map<?, ?> answer = pick(dart, method, null, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, document(name, mimeType, text));
    assertEquals("0", answer.get("statusCode"));
    assertEquals(text + "\n", answer.get("content"));
    assertEquals(type, answer.get("type"));
  }

  @Test
  public void job11_opensXmlAndCsvDocuments() throws Exception {
    Dart dart = appWithPicker();
    assertOpened(dart, "openXMLFile", "sensor.xml", "text/xml", "xml", "<sensor>\n  <name>P1</name>\n</sensor>");
    assertOpened(dart, "openCSVFile", "log.csv", "text/csv", "csv", "time;value\n1;20.5\n2;21.0");
  }

  @Test
  public void job12_savesJsonToThePickedDocument() throws Exception {
    Dart dart = appWithPicker();
    // The target file starts empty. After the pick it must hold exactly the data string, with no
    // newline added, unlike opened content.
    Uri uri = document("settings.json", "application/json", "");
    Map<?, ?> answer = pick(dart, "saveFile", save("settings", "{\"gain\": 3}", "json"),
        Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, uri);
    assertEquals("0", answer.get("statusCode"));
    assertEquals("{\"gain\": 3}", new String(Files.readAllBytes(Documents.files.get("settings.json").toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void noPickerCancelledAndAnotherType() {
    // Without appWithPicker nothing handles the open intent, and the answer after idling is
    // statusCode 3.
    assertEquals("3", ((Map<?, ?>) new Dart().call("hello", "openCSVFile", null).value).get("statusCode"));

    Dart dart = appWithPicker();
    // A cancelled pick answers 1, for both open and save.
    assertEquals("1", pick(dart, "openXMLFile", null, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null).get("statusCode"));
    assertEquals("1", pick(dart, "saveFile", save("a", "<a/>", "xml"), Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null)
        .get("statusCode"));
    // Saving with type txt answers 7 from call alone, with no picker result given.
    assertEquals("7", ((Map<?, ?>) dart.call("hello", "saveFile", save("a", "text", "txt")).value).get("statusCode"));
  }
}
