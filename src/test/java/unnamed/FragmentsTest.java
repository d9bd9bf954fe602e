/*
 * Robolectric tests that drive the app's storage, JSON, reflection, key-event and list-row code
 * directly on real Android objects from the test application context, and check the results by
 * assertion rather than through mocks. Stored lists are checked by undoing the writer's format in
 * readList: drop LIST_PREFIX, Base64-decode the rest, then deserialize through
 * WhitelistObjectInputStream, the same reader that must refuse a foreign class. Only the context,
 * the prefix and readList are shared; each test builds its own objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyritro.sleep_app.R;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.flutter.plugins.sharedpreferences.SharedPreferencesPigeonOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
  /**
   * readList drops exactly this many characters before Base64 decoding, which is why the list test
   * asserts the prefix before reading the list.
   */
  static final String LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";
  final Context context = RuntimeEnvironment.getApplication();

  static Object readList(String stored) throws Exception {
    byte[] bytes = Base64.getDecoder().decode(stored.substring(LIST_PREFIX.length()));
    return new WhitelistObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }

  @Test
  public void sharedPreferencesWriterStoresStringsAndLists() throws Exception {
    SharedPrefsProvider provider = new SharedPrefsProvider(context);
    SharedPreferencesPigeonOptions options = new SharedPreferencesPigeonOptions("settings");
    SharedPreferences preferences = SharedPrefsProvider.getPreferences(provider, options);
    // invokeSuspend is called directly with Unit as the resumed value, so the body runs on this
    // thread and the write is done before the assertions below.
    new SharedPrefsStringWriter(provider, options, "voice", "calm", null, 0).invokeSuspend(Unit.INSTANCE);
    new SharedPrefsStringWriter(provider, options, "theme", "night", null, 1).invokeSuspend(Unit.INSTANCE);
    assertEquals("calm", preferences.getString("voice", null));
    assertEquals("night", preferences.getString("theme", null));

    // This overload takes the list before the options and stores the whole list as one encoded
    // string under sounds.
    new SharedPrefsStringWriter(provider, List.of("rain", "waves"), options, "sounds", null).invokeSuspend(Unit.INSTANCE);
    String stored = preferences.getString("sounds", "");
    assertTrue(stored.startsWith(LIST_PREFIX));
    assertEquals(List.of("rain", "waves"), readList(stored));

    // A HashMap is serialized the standard way and given the same prefix, so the bytes are valid
    // and only the class differs, and readList must fail with ClassNotFoundException.
    ByteArrayOutputStream other = new ByteArrayOutputStream();
    try (ObjectOutputStream output = new ObjectOutputStream(other)) {
      output.writeObject(new HashMap<String, String>());
    }
    String foreign = LIST_PREFIX + Base64.getEncoder().encodeToString(other.toByteArray());
    assertThrows(ClassNotFoundException.class, () -> readList(foreign));
  }

  @Test
  public void gsonAdaptersReadAndWriteThroughGson() throws Exception {
    StringBuilderAdapter builders = new StringBuilderAdapter();
    assertEquals("moon", builders.read(new JsonReader(new StringReader("\"moon\""))).toString());
    assertNull(builders.read(new JsonReader(new StringReader("null"))));
    StringWriter written = new StringWriter();
    JsonWriter writer = new JsonWriter(written);
    // JsonWriter accepts only one top-level value, so an array holds both writes; the expected
    // text shows that a null builder is written as JSON null.
    writer.beginArray();
    builders.write(writer, new StringBuilder("moon"));
    builders.write(writer, null);
    writer.endArray();
    writer.flush();
    assertEquals("[\"moon\",null]", written.toString());

    Gson gson = new Gson();
    TimestampAdapterFactory factory = new TimestampAdapterFactory();
    // Null is Gson's signal that a factory does not handle a type, so plain Date, though it is
    // Timestamp's superclass, is left to other adapters.
    assertNull(factory.create(gson, TypeToken.get(Date.class)));
    TypeAdapter timestamps = factory.create(gson, TypeToken.get(Timestamp.class));
    StringWriter json = new StringWriter();
    timestamps.write(new JsonWriter(json), new Timestamp(1_700_000_000_000L));
    Object read = timestamps.read(new JsonReader(new StringReader(json.toString())));
    // Timestamp.equals only accepts another Timestamp, so this also shows the adapter reads back a
    // Timestamp, not a plain Date, with 1_700_000_000_000 ms intact.
    assertEquals(new Timestamp(1_700_000_000_000L), read);
  }

  public static class Failing {
    public Failing() {
      throw new IllegalStateException("no");
    }
  }

  public static class Counted {
    /**
     * If a constructor runs, value ends as its argument; an instance made without one runs neither
     * this initializer nor the constructor, so value stays 0.
     */
    public int value = 7;

    public Counted(int value) {
      this.value = value;
    }
  }

  @Test
  public void instanceSuppliersCallOrSkipTheConstructor() throws Exception {
    assertTrue(new MethodCallHandler(0, ArrayList.class.getConstructor()).construct() instanceof ArrayList);
    // The failure must come back as a RuntimeException whose direct cause is the constructor's own
    // IllegalStateException.
    RuntimeException failed = assertThrows(RuntimeException.class,
        () -> new MethodCallHandler(0, Failing.class.getConstructor()).construct());
    assertTrue(failed.getCause() instanceof IllegalStateException);
    // Given 1 and a class, construct must yield 0, not 7 or any argument, so no constructor ran.
    assertEquals(0, ((Counted) new MethodCallHandler(1, Counted.class).construct()).value);
  }

  @Test
  public void keyEventReplyTellsWhetherTheEventWasHandled() throws Exception {
    List<Boolean> handled = new ArrayList<>();
    // The cast picks the KeyEventReceiver overload; replies go to the outer handler, and the inner
    // one passes each decision to handled::add.
    MethodCallHandler reply = new MethodCallHandler(0, new MethodCallHandler(0, (KeyEventReceiver) handled::add));
    reply.handleReply(new JSONObject("{\"handled\":true}"));
    reply.handleReply(new JSONObject("{\"handled\":false}"));
    reply.handleReply(null);
    reply.handleReply(new JSONObject("{\"other\":1}"));
    // Only an explicit handled true counts: false, a null reply and a reply without the key all
    // give false.
    assertEquals(List.of(true, false, false, false), handled);
  }

  @Test
  public void listItemViewsFindTheRowViewsById() {
    LinearLayout row = new LinearLayout(context);
    View[] views = {new TextView(context), new TextView(context), new ImageView(context), new ImageView(context), new ImageView(context)};
    int[] ids = {android.R.id.text1, android.R.id.text2, android.R.id.icon1, android.R.id.icon2, R.id.edit_query};
    for (int index = 0; index < views.length; index++) {
      views[index].setId(ids[index]);
      row.addView(views[index]);
    }
    ListItemViews found = new ListItemViews(row);
    assertSame(views[0], found.title);
    assertSame(views[1], found.subtitle);
    assertSame(views[2], found.icon);
    assertSame(views[3], found.secondIcon);
    assertSame(views[4], found.editIcon);
    assertNull(new ListItemViews(new LinearLayout(context)).editIcon);
  }
}
