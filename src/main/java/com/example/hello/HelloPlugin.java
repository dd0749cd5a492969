/*
 * Lets Dart read an XML or CSV file as text, or save text as a JSON or XML file, through Android's
 * system document picker. A call on the "hello" method channel stores its reply handle and
 * launches the picker with a request code. onActivityResult later receives the chosen URI, reads
 * or writes it on a new thread, and replies through success(). success() and error() post to the
 * main looper and answer whichever call arrived most recently. The activity, the stored reply and
 * the static text waiting to be written are shared between the launching call and the later picker
 * result, so a picker request should finish before the next call.
 */
package com.example.hello;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Also implements EventSink, so the success() and error() below are the path every file result
 * takes back to Dart.
 */
public class HelloPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,  PluginRegistry.ActivityResultListener, EventChannel.EventSink {


  private static final String CHANNEL = "samplevendor.flutter.plugins.SimpleFilePicker";
  private static final String EVENT_CHANNEL = "samplevendor.flutter.plugins.SimpleFilePickerEvent";
  private static final String TAG = "SimpleFilePicker";
  /**
   * Request codes that let onActivityResult tell a read picker (10) apart from a save picker (20).
   */
  private static final int READ_CODE = 10;
  private static final int WRITE_CODE = 20;
  // Content to write once the user has picked the target document.
  private static String data;

  private MethodChannel channel;
  /**
   * Reply handle of the latest method call; every later success() or error() answers it, so a new
   * call arriving before a picker returns redirects that picker's reply.
   */
  private MethodChannel.Result result;
  /**
   * Bound to the main looper so replies produced on worker threads can be posted back to the
   * platform thread.
   */
  private Handler handler;
  /**
   * Set while Dart listens on the event channel and cleared on cancel.
   */
  private EventChannel.EventSink eventSink;
  /**
   * Null before attachment and after detachment; each launch path checks it and replies
   * RESULT_NO_ACTIVITY_FOUND instead.
   */
  private Activity activity;


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "hello");
    channel.setMethodCallHandler(this);
    handler = new Handler(Looper.getMainLooper());
    final EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_CHANNEL);
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.d("I", "AM CALLED");
        eventSink = events;
      }
      @Override
      public void onCancel(Object arguments) {
        eventSink = null;
      }
    });
  }


  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Kept in a field because file operations reply later from onActivityResult, not from within
    // this call.
    this.result = result;

    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("openXMLFile")) {
      if(activity != null) {
          openXMLFile();
      } else {
          success(new ReadResponse(StatusCode.RESULT_NO_ACTIVITY_FOUND, null, null).toJson());
      }
    } else if (call.method.equals("openCSVFile")) {
      if(activity != null) {
          openCSVFile();
      } else {
          success(new ReadResponse(StatusCode.RESULT_NO_ACTIVITY_FOUND, null, null).toJson());
      }
    } else if (call.method.equals("saveFile")) {
      // The "type" argument selects both the extension and the MIME type used by saveFile, for
      // example "json".
      String name = call.argument("name");
      String data = call.argument("data");
      String format = call.argument("type");
      saveFile(name, data ,format);

    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Log.d("My File Manager", "FILE MANAGER IS attached to activity");
    activity = binding.getActivity();
    // Registering lets this plugin receive the picker's result; it is repeated on reattachment
    // because a new binding arrives after a configuration change.
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Stops routing channel calls to this instance once the engine releases it.
    channel.setMethodCallHandler(null);
  }


  public void saveFile(String name, String text, String type) {


    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

    // Only "json" and "xml" are accepted; any other value replies RESULT_WRONG_ARGUMENT without
    // launching a picker.
    if(type.equals("json")) {
      intent.setType("application/json");
    } else if (type.equals("xml")) {
      intent.setType("application/xml");
    } else {
       success(new CreateResponse(StatusCode.RESULT_WRONG_ARGUMENT).toJson());
       return;
    }
    // Stored before the picker opens because the bytes are written later, when onActivityResult
    // receives the target URI.
    data = text;
    // Suggested file name: name "report" with type "xml" gives "report.xml"; the user may change
    // it in the picker.
    intent.putExtra(Intent.EXTRA_TITLE, name + "." + type);


    if (activity != null) {
      // resolveActivity returns null when no app handles the intent, which would otherwise make
      // startActivityForResult throw.
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivityForResult(intent, WRITE_CODE);
      } else {
        success(new CreateResponse(StatusCode.RESULT_NO_FILE_MANAGER_FOUND).toJson());
      }
    } else {
      success(new CreateResponse(StatusCode.RESULT_NO_ACTIVITY_FOUND).toJson());
    }
  }


  public void openXMLFile() {

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The wildcard type lets EXTRA_MIME_TYPES narrow the picker to the listed XML types.
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/xml", "application/xml"});

    if (activity != null) {
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivityForResult(intent, READ_CODE);
      } else {
        success(new ReadResponse(StatusCode.RESULT_NO_FILE_MANAGER_FOUND, null, null).toJson());
      }
    } else {
      success(new ReadResponse(StatusCode.RESULT_NO_ACTIVITY_FOUND, null, null).toJson());
    }
  }

  public void openCSVFile() {

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    // Several CSV MIME types are listed so that files labelled with any of them can be picked.
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/csv", "application/csv", "text/comma-separated-values"});

    if (activity != null) {
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivityForResult(intent, READ_CODE);
      } else {
        success(new ReadResponse(StatusCode.RESULT_NO_FILE_MANAGER_FOUND, null, null).toJson());
      }
    } else {
      success(new ReadResponse(StatusCode.RESULT_NO_ACTIVITY_FOUND, null, null).toJson());
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent resultData) {
    Log.d("RESULT", "WE HAVE A RESULT");
    // A successful read runs on a new thread so file I/O stays off the main thread; its reply
    // still reaches Dart on the main thread through success().
    if(requestCode == READ_CODE && resultCode == Activity.RESULT_OK) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          Log.i("STEP", "-3");
          if (resultData != null) {

            Log.i("STEP", "-2");
            if(resultData.getData() != null) {
              Uri uri = resultData.getData();
              Log.i("STEP", "-1");
              try {
                Log.i("STEP", "0");
                ContentResolver cR = activity.getApplicationContext().getContentResolver();
                MimeTypeMap map = MimeTypeMap.getSingleton();
                // Derives an extension from the provider's MIME type; it can be null when the type
                // is unknown or unmapped, and is sent as is.
                String type = map.getExtensionFromMimeType(cR.getType(uri));

                InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                Log.i("STEP", "1");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                Log.i("STEP", "2");
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // The try-with-resources closes the reader and the stream beneath it even if
                // reading fails.
                try (bufferedReader) {
                  while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line terminators, so each line is rejoined with "\n"; for
                    // example "a\r\nb" becomes "a\nb\n", gaining a trailing newline.
                    stringBuilder.append(line +"\n");
                  }
                }

                Log.i("Data: ", stringBuilder.toString());
                success(new ReadResponse(StatusCode.RESULT_OK, stringBuilder.toString(), type).toJson());
              } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
                success(new ReadResponse(StatusCode.RESULT_CANNOT_OPEN_FILE, null, null).toJson());
              }
            } else {
              success(new ReadResponse(StatusCode.RESULT_CANNOT_OPEN_FILE, null, null).toJson());
            }
          } else {
            success(new ReadResponse(StatusCode.RESULT_CANNOT_OPEN_FILE, null, null).toJson());
          }
        }
      }).start();
      return true;
    } else {
        if(requestCode == READ_CODE && resultCode == Activity.RESULT_CANCELED) {
          Log.i("OpenFileManager: ", "User cancelled the picker request");
          success(new ReadResponse(StatusCode.RESULT_CANCELED, null, null).toJson());
          return true;
        } else if(requestCode == READ_CODE) {
          success(new ReadResponse(StatusCode.RESULT_ERROR_FAILED, null, null).toJson());
        } else if(requestCode == WRITE_CODE && resultCode == Activity.RESULT_OK) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              if(resultData != null) {
                if(resultData.getData() != null) {
                  Uri uri = resultData.getData();
                  try {
                    // Mode "w" opens the user-chosen document for writing; the text stored by
                    // saveFile is encoded with the platform default charset.
                    ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    fileOutputStream.write(data.getBytes());
                    fileOutputStream.close();
                    // The descriptor is closed after the stream, and only then is success
                    // reported.
                    pfd.close();
                    success(new CreateResponse(StatusCode.RESULT_OK).toJson());
                  } catch (Exception e) {
                    Log.e("ERROR", e.getMessage());
                    success(new CreateResponse(StatusCode.RESULT_WRITE_FAILED).toJson());
                  }
                } else {
                  success(new CreateResponse(StatusCode.RESULT_CANNOT_CREATE_FILE).toJson());
                }
              } else {
                success(new CreateResponse(StatusCode.RESULT_CANNOT_CREATE_FILE).toJson());
              }
            }
          }).start();

        } else if(requestCode == WRITE_CODE && resultCode == Activity.RESULT_CANCELED) {
          success(new CreateResponse(StatusCode.RESULT_CANCELED).toJson());
        } else if(requestCode == WRITE_CODE ) {
          success(new CreateResponse(StatusCode.RESULT_ERROR_FAILED).toJson());
        }
    }
    // Claims only the two request codes used here; READ_CODE results that fall through also return
    // true, while other codes return false so other listeners can handle them.
    return requestCode == READ_CODE || requestCode == WRITE_CODE;
  }





  @Override
  public void success(final Object value) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (result != null) {
          Log.d("RESULT:", value.toString());
          result.success(value);
        }
      }
    });
  }

  @Override
  public void error(
          final String code, final String message, final Object details) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (result != null) {
          result.error(code, message, details);
        }
      }
    });
  }

  @Override
  public void endOfStream() {

  }


}
