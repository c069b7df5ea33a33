/*
 * Connects a Flutter method channel named "selsafen_framework" to a Bluetooth scanner singleton
 * and to one selected device object. onAttachedToEngine opens the channel and registers this
 * object as its handler. onMethodCall then dispatches each call by name, checks argument types,
 * and does one of three things: queries the scanner, forwards a command to the selected device, or
 * encodes Wiegand data locally. Only connectToDevice and refreshConnectedDevice replace the
 * selected device in framework, and every device command silently does nothing while it is null.
 * Commands that take a completion lambda answer Dart at once with null, and the lambda later posts
 * an argument-less "on…" method back to Dart on the main thread.
 */
package app.device.framework.plugin;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.device.framework.plugin.wiegand.WiegandEncoder;

import com.dortatra.fi.selsafen_framework.SFFramework.SFDevice;
import com.dortatra.fi.selsafen_framework.SFFramework.ScanResultInfo;
import com.dortatra.fi.selsafen_framework.SFFramework.SelsaFenBluetoothScanner;
import com.dortatra.fi.selsafen_framework.SFFramework.SessionApi;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Flutter plugin that forwards method channel calls to the device framework. */
public final class FrameworkPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Log tag used only by the attach message and the radio settings callback; the scanning cases
   * log under their own literal tag.
   */
  private final String logTag = "SelsaFenFrameworkPlugin";
  // Channel to the Dart side; callbacks are posted back through it on the main thread.
  private MethodChannel channel;
  /**
   * Application context, taken from the binding in onAttachedToEngine and never cleared. Every
   * scanner lookup below passes it to getInstance.
   */
  private Context context;
  /**
   * Device that all device-bound cases talk to. It stays null until connectToDevice or
   * refreshConnectedDevice assigns it, and it is only written inside onMethodCall, so it cannot
   * change while a single call is being handled.
   */
  private SFDevice framework;
  /**
   * Bound to the main looper so that Dart notifications are sent from the platform thread, which
   * MethodChannel.invokeMethod requires, whatever thread the device framework uses to run a
   * completion lambda.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs when the framework completes the lambda passed by the setHeartbeatTime case. The channel
   * check happens inside the posted Runnable, not before posting, because onDetachedFromEngine may
   * null the channel between posting and running. A notification that runs after detach is
   * dropped.
   */
  private void setHeartbeatTimeCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onSetHeartbeatTime", null);
        }
      }
    });
  }

  /**
   * Posted by the lambda given in the setLedsEnabled case. Like every notifier here, it passes
   * null arguments, so Dart learns only that the step finished and not what the device reported.
   */
  private void setLedsEnabledCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onSetLedsEnabled", null);
        }
      }
    });
  }

  /**
   * Completion notifier for setSerialConfigs; the new RS232/RS485 values are not sent with it, and
   * getStats is the shown way to read them back.
   */
  private void setSerialConfigsCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onSetSerialConfigs", null);
        }
      }
    });
  }

  /**
   * Completion notifier for the setWiegandLedMode case. It follows the same
   * post-then-check-channel pattern as the other notifiers.
   */
  private void setWiegandLedModeCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onSetWiegandLedMode", null);
        }
      }
    });
  }

  /**
   * Completion notifier for updateRadioSettings. Unlike the others, it also logs the device's
   * current radio mode and spreading factor before notifying Dart.
   */
  private void updateRadioSettingsCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Read when the Runnable runs on the main thread, so these are the values after the device
        // finished, taken from whatever device is selected at that moment. Each is logged as null
        // when no device is selected.
        Log.d(logTag, "test: native side radioMode: " + (framework != null ? framework.getRadioMode() : null) + ", radioSpreadingFactor: " + (framework != null ? framework.getRadioSpreadingFactor() : null));
        if (channel != null) {
          channel.invokeMethod("onUpdateRadioSettings", null);
        }
      }
    });
  }
  /**
   * Success notifier for startBridgeFirmwareUpdate, paired with the failure notifier below.
   * Exactly which of the two runs is decided by the framework.
   */
  private void bridgeFirmwareUpdateCompleteCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onBridgeFirmwareUpdateCompleteCallback", null);
        }
      }
    });
  }

  /**
   * Failure notifier for startBridgeFirmwareUpdate. It sends a separate Dart method name, so Dart
   * can tell the two outcomes apart without any arguments.
   */
  private void bridgeFirmwareUpdateFailureCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onBridgeFirmwareUpdateFailureCallback", null);
        }
      }
    });
  }

  /**
   * Completion notifier for getDemoLength. That case returns null immediately, so this
   * notification is the only signal Dart receives that the length request finished.
   */
  private void getDemoLengthCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onGetDemoLength", null);
        }
      }
    });
  }

  /**
   * Completion notifier for the getLastPacket case; the packet data itself is not carried.
   */
  private void getLastPacketCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onGetLastPacket", null);
        }
      }
    });
  }

  /**
   * Completion notifier for getPairResult, sent with no payload.
   */
  private void getPairResultCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onGetPairResult", null);
        }
      }
    });
  }

  /**
   * Completion notifier for getResetCauses; the reset flags are exposed through the reset* keys of
   * getStats.
   */
  private void getResetCausesCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onGetResetCauses", null);
        }
      }
    });
  }


  /**
   * Completion notifier for getUnpairResult, sent with no payload.
   */
  private void getUnpairResultCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onGetUnpairResult", null);
        }
      }
    });
  }

  /**
   * Completion notifier for setFailSafeOption; the stored delay and relay states appear in
   * getStats under the failsafe* keys.
   */
  private void setFailSafeOptionCallback() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (channel != null) {
          channel.invokeMethod("onSetFailSafeOption", null);
        }
      }
    });
  }


  /**
   * Sets up the plugin when the Flutter engine attaches. Context is stored before the handler is
   * registered, so no incoming call can see a null context through this path.
   */
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    Log.d(logTag, "inside onAttachedToEngine");
    // The SessionApi instance is not kept, so only its constructor's side effects matter. It runs
    // before the channel exists.
    new SessionApi(flutterPluginBinding.getApplicationContext());
    this.context = flutterPluginBinding.getApplicationContext();
    // The channel name must match the one the Dart side uses, or calls never reach this handler.
    // The channel is built on the engine's Dart executor.
    channel =
            new MethodChannel(
                    flutterPluginBinding.getFlutterEngine().getDartExecutor(),
                    "selsafen_framework");
    // From here on, every Dart invocation on this channel arrives in onMethodCall on the main
    // thread.
    channel.setMethodCallHandler(this);
  }

  /**
   * Single entry point for Dart calls. Each case answers the Result exactly once, with success,
   * error, or notImplemented. Flutter rejects a second answer, which is why every validation
   * failure breaks out of the switch instead of falling through to success. Errors always use the
   * code "ERROR" and a message that includes the received arguments.
   */
  @Override
  public void onMethodCall(MethodCall call, Result result) {

    // The scanner cases all need context; this rejects every method, even getPlatformVersion,
    // before any case runs.
    if (context == null){
      result.error("ERROR", "context is null", null);
      return;
    }
    // Switching on a null String would throw NullPointerException, so a missing method name is
    // answered as not implemented instead.
    if (call.method == null) {
      result.notImplemented();
      return;
    }
    switch (call.method) {
      case "getPlatformVersion":
        // Example: on a device whose release string is "14", Dart receives "Android 14".
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "getBluetoothDevices":
          // The scanner is looked up afresh in each case through getInstance(context). Its results
          // are keyed by a string that is not forwarded; only the values are.
          Map<String, ScanResultInfo> scanResults = SelsaFenBluetoothScanner.Companion.getInstance(context).getScanResults();
          List<Map<String, Object>> flutterScanResults = new ArrayList<>();
          // An empty scan map yields an empty list for Dart, not null.
          Iterator<Map.Entry<String, ScanResultInfo>> it = scanResults.entrySet().iterator();
          while(it.hasNext()) {
              Map.Entry<String, ScanResultInfo> pair = it.next();
              ScanResultInfo scanResult = pair.getValue();
              // One map per result, for example {rssi_val: -60, label: <service name>, device_id:
              // <address>, advertising_string: <device name>}. The keys are the contract with the
              // Dart side.
              flutterScanResults.add(MapsKt.mapOf(
                      TuplesKt.to("rssi_val", scanResult.getRssi()),
                      TuplesKt.to("label", scanResult.getServiceName()),
                      TuplesKt.to("device_id", scanResult.getDeviceAddress()),
                      TuplesKt.to("advertising_string", scanResult.getDeviceName())));
          }
          result.success(flutterScanResults);
          break;
      case "isScanning":
          // Reports the scanner's own flag, independent of whether a device is selected.
          boolean isScanning = SelsaFenBluetoothScanner.Companion.getInstance(context).getScanning();
          result.success(isScanning);
        break;
      case "stopScanning":
          Log.d("SelsafenFrameworkPlugin", "stopScanning called from Plugin");
          // The scanner is stopped even when no device is selected; the selection is not touched.
          SelsaFenBluetoothScanner.Companion.getInstance(context).stopScanning();
          result.success(null);
          break;
      case "unpair":
          // Unpairing leaves framework set, so later commands still go to the same device object.
          if (framework != null) {
              framework.unpair();
          }
          result.success(null);
          break;
      case "doFactoryReset":
        // Sent without confirmation; Dart gets success as soon as the command is handed to the
        // framework.
        if (framework != null) {
          framework.doFactoryReset();
        }
        result.success(null);
        break;
      case "setDemoModeTime":
          // Single-value methods take call.arguments itself, not a map. With the standard codec, a
          // Dart int that fits in 32 bits arrives as Integer and a larger one as Long, so, for
          // example, 3000000000 fails this test and is reported as missing.
          Integer length = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (length == null) {
              // break skips the success below, keeping to the one-answer-per-call rule.
              result.error("ERROR", "setDemoModeTime requires a length parameter, got args: " + call.arguments, null);
              break;
          }
          // A valid length with no selected device still returns success, so success does not
          // prove the device received anything.
          if (framework != null) {
              framework.setDemoModeTime(length);
          }
          result.success(null);
          break;
      case "setManualRelays":
          // Same single-Integer pattern as setDemoModeTime; the value goes to the device
          // unchanged.
          Integer manualRelaysValue = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (manualRelaysValue == null) {
              result.error("ERROR", "setManualRelays requires a manualRelayValues parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setManualRelays(manualRelaysValue);
          }
          result.success(null);
          break;
      case "getStats":
          String deviceState = "disconnected";
          // A missing device is folded into null here, so the chain below handles it together with
          // STATE_DISCONNECTED.
          Integer state = framework != null ? framework.connectionState() : null;

          // Checked first with an explicit null test so that the unboxing comparisons below never
          // see null. Using the Android BluetoothProfile values: 3 becomes "disconnecting", 0 or
          // null become "disconnected", 1 becomes "connecting", and 2 becomes "connected". Any
          // other value keeps the "disconnected" default set above.
          if (state != null && state == BluetoothProfile.STATE_DISCONNECTING) {
              deviceState = "disconnecting";
          } else if (state == null || state == BluetoothProfile.STATE_DISCONNECTED) {
              deviceState = "disconnected";
          } else if (state == BluetoothProfile.STATE_CONNECTING) {
              deviceState = "connecting";
          } else if (state == BluetoothProfile.STATE_CONNECTED) {
              deviceState = "connected";
          }

          // LinkedHashMap keeps the insertion order below. Every value must be a type the standard
          // message codec can encode, or result.success throws IllegalArgumentException.
          Map<String, Object> statsMap = new LinkedHashMap<String, Object>();
          // Every getter is guarded on its own, so with no device selected Dart gets every key
          // with a null value, except deviceState, which is "disconnected".
          statsMap.put("bridgeBandwidthArray", framework != null ? framework.getBridgeBandwidthArray() : null);
          statsMap.put("bridgeHeartbeatArray", framework != null ? framework.getBridgeHeartbeatArray() : null);
          statsMap.put("bridgePowerArray", framework != null ? framework.getBridgePowerArray() : null);
          statsMap.put("bridgeSpreadingFactorArray", framework != null ? framework.getBridgeSpreadingFactorArray() : null);
          statsMap.put("btCommandStackCount", framework != null ? framework.getBtCommandStackCount() : null);
          statsMap.put("deviceAppFirmwareBuild", framework != null ? framework.getDeviceAppFirmwareBuild() : null);
          statsMap.put("deviceAppFirmwareVersion", framework != null ? framework.getDeviceAppFirmwareVersion() : null);
          statsMap.put("deviceAutoConnect", framework != null ? framework.getDeviceAutoConnect() : null);
          statsMap.put("deviceBTFirmwareBuild", framework != null ? framework.getDeviceBTFirmwareBuild() : null);
          statsMap.put("deviceBTFirmwareVersion", framework != null ? framework.getDeviceBTFirmwareVersion() : null);
          statsMap.put("deviceDebugMode", framework != null ? framework.getDeviceDebugMode() : null);
          statsMap.put("deviceDemoModeTime", framework != null ? framework.getDeviceDemoModeTime() : null);
          statsMap.put("deviceLastPacketTime", framework != null ? framework.getDeviceLastPacketTime() : null);
          statsMap.put("deviceLoaded", framework != null ? framework.getDeviceLoaded() : null);
          statsMap.put("deviceManualMode", framework != null ? framework.getDeviceManualMode() : null);
          statsMap.put("devicePowerLedsEnabled", framework != null ? framework.getDevicePowerLedsEnabled() : null);
          statsMap.put("devicePowerOnTime", framework != null ? framework.getDevicePowerOnTime() : null);
          statsMap.put("deviceQos", framework != null ? framework.getDeviceQos() : null);
          statsMap.put("deviceQosLedsEnabled", framework != null ? framework.getDeviceQosLedsEnabled() : null);
          statsMap.put("deviceRadioFirmwareBuild", framework != null ? framework.getDeviceRadioFirmwareBuild() : null);
          statsMap.put("deviceRadioFirmwareVersion", framework != null ? framework.getDeviceRadioFirmwareVersion() : null);
          statsMap.put("deviceRuntime", framework != null ? framework.getDeviceRuntime() : null);
          statsMap.put("deviceRxUid", framework != null ? framework.getDeviceRxUid() : null);
          // The only entry not read straight from a framework getter; it comes from the
          // connection-state chain above.
          statsMap.put("deviceState", deviceState);
          statsMap.put("deviceStatus", framework != null ? framework.getDeviceStatus() : null);
          statsMap.put("deviceTxUid", framework != null ? framework.getDeviceTxUid() : null);
          statsMap.put("deviceType", framework != null ? framework.getDeviceType() : null);
          statsMap.put("deviceUuid", framework != null ? framework.getDeviceUuid() : null);
          statsMap.put("deviceVoltageBat", framework != null ? framework.getDeviceVoltageBat() : null);
          statsMap.put("deviceVoltagePwr", framework != null ? framework.getDeviceVoltagePwr() : null);
          statsMap.put("deviceWiegandEnabled", framework != null ? framework.getDeviceWiegandEnabled() : null);
          statsMap.put("deviceWiegandLedMode", framework != null ? framework.getDeviceWiegandLedMode() : null);
          statsMap.put("failsafeDelayTime", framework != null ? framework.getFailsafeDelayTime() : null);
          statsMap.put("failsafeRelay1Status", framework != null ? framework.getFailsafeRelay1Status() : null);
          statsMap.put("failsafeRelay2Status", framework != null ? framework.getFailsafeRelay2Status() : null);
          statsMap.put("failsafeRelay3Status", framework != null ? framework.getFailsafeRelay3Status() : null);
          statsMap.put("failsafeRelay4Status", framework != null ? framework.getFailsafeRelay4Status() : null);
          statsMap.put("failsafeRelay5Status", framework != null ? framework.getFailsafeRelay5Status() : null);
          statsMap.put("failsafeRelay6Status", framework != null ? framework.getFailsafeRelay6Status() : null);
          statsMap.put("failsafeRelay7Status", framework != null ? framework.getFailsafeRelay7Status() : null);
          statsMap.put("failsafeRelay8Status", framework != null ? framework.getFailsafeRelay8Status() : null);
          statsMap.put("firmwareUpdateMessages", framework != null ? framework.getFirmwareUpdateMessages() : null);
          statsMap.put("firmwareUpdateProgress", framework != null ? framework.getFirmwareUpdateProgress() : null);
          statsMap.put("mfgDeviceId", framework != null ? framework.getMfgDeviceId() : null);
          statsMap.put("mfgDeviceStatus", framework != null ? framework.getMfgDeviceStatus() : null);
          statsMap.put("mfgDeviceType", framework != null ? framework.getMfgDeviceType() : null);
          statsMap.put("mfgPairedId", framework != null ? framework.getMfgPairedId() : null);
          statsMap.put("moduleAnalogConfigs", framework != null ? framework.getModuleAnalogConfigs() : null);
          statsMap.put("moduleAppChipset", framework != null ? framework.getModuleAppChipset() : null);
          statsMap.put("moduleBandwidthArray", framework != null ? framework.getModuleBandwidthArray() : null);
          statsMap.put("moduleCommandStackCount", framework != null ? framework.getModuleCommandStackCount() : null);
          statsMap.put("moduleFirmwareAppVersionMajor", framework != null ? framework.getModuleFirmwareAppVersionMajor() : null);
          statsMap.put("moduleFirmwareAppVersionMinor", framework != null ? framework.getModuleFirmwareAppVersionMinor() : null);
          statsMap.put("moduleFirmwareBTVersionMajor", framework != null ? framework.getModuleFirmwareBTVersionMajor() : null);
          statsMap.put("moduleFirmwareBTVersionMinor", framework != null ? framework.getModuleFirmwareBTVersionMinor() : null);
          statsMap.put("moduleFirmwareRadioVersionMajor", framework != null ? framework.getModuleFirmwareRadioVersionMajor() : null);
          statsMap.put("moduleFirmwareRadioVersionMinor", framework != null ? framework.getModuleFirmwareRadioVersionMinor() : null);
          statsMap.put("moduleHoppingTable", framework != null ? framework.getModuleHoppingTable() : null);
          statsMap.put("moduleLoaded", framework != null ? framework.getModuleLoaded() : null);
          statsMap.put("modulePairedSerials", framework != null ? framework.getModulePairedSerials() : null);
          statsMap.put("modulePowerArray", framework != null ? framework.getModulePowerArray() : null);
          statsMap.put("moduleRadioChipset", framework != null ? framework.getModuleRadioChipset() : null);
          statsMap.put("moduleSerialConfigs", framework != null ? framework.getModuleSerialConfigs() : null);
          statsMap.put("moduleSpreadingFactorArray", framework != null ? framework.getModuleSpreadingFactorArray() : null);
          statsMap.put("moduleTransmitPowerArray", framework != null ? framework.getModuleTransmitPowerArray() : null);
          statsMap.put("operatingCentralR1", framework != null ? framework.getOperatingCentralR1() : null);
          statsMap.put("operatingCentralR2", framework != null ? framework.getOperatingCentralR2() : null);
          statsMap.put("operatingRemoteR1", framework != null ? framework.getOperatingRemoteR1() : null);
          statsMap.put("operatingRemoteR2", framework != null ? framework.getOperatingRemoteR2() : null);
          statsMap.put("operatingRetriesMax", framework != null ? framework.getOperatingRetriesMax() : null);
          statsMap.put("operatingRetriesNum", framework != null ? framework.getOperatingRetriesNum() : null);
          statsMap.put("operatingRssiValue", framework != null ? framework.getOperatingRssiValue() : null);
          statsMap.put("operatingSnrValue", framework != null ? framework.getOperatingSnrValue() : null);
          statsMap.put("operatingSuccess", framework != null ? framework.getOperatingSuccess() : null);
          statsMap.put("operatingValuesString", framework != null ? framework.getOperatingValuesString() : null);
          statsMap.put("operatingWiegandBytes", framework != null ? framework.getOperatingWiegandBytes() : null);
          statsMap.put("operatingWiegandValue", framework != null ? framework.getOperatingWiegandValue() : null);
          statsMap.put("radioAcksCount", framework != null ? framework.getRadioAcksCount() : null);
          statsMap.put("radioBandwidth", framework != null ? framework.getRadioBandwidth() : null);
          statsMap.put("radioHeartbeatValue", framework != null ? framework.getRadioHeartbeatValue() : null);
          statsMap.put("radioHoppingTable", framework != null ? framework.getRadioHoppingTable() : null);
          statsMap.put("radioMode", framework != null ? framework.getRadioMode() : null);
          statsMap.put("radioPowerAmp", framework != null ? framework.getRadioPowerAmp() : null);
          statsMap.put("radioRetryCount", framework != null ? framework.getRadioRetryCount() : null);
          statsMap.put("radioSpreadingFactor", framework != null ? framework.getRadioSpreadingFactor() : null);
          statsMap.put("radioTablesEnabled", framework != null ? framework.getRadioTablesEnabled() : null);
          // Registration and reset-cause fields; the reset* values are what getResetCauses and
          // clearResetCauses act on.
          statsMap.put("registrationBoard1", framework != null ? framework.getRegistrationBoard1() : null);
          statsMap.put("registrationBoard2", framework != null ? framework.getRegistrationBoard2() : null);
          statsMap.put("resetBrownOut", framework != null ? framework.getResetBrownOut() : null);
          statsMap.put("resetDeadmanTimer", framework != null ? framework.getResetDeadmanTimer() : null);
          statsMap.put("resetExternalReset", framework != null ? framework.getResetExternalReset() : null);
          statsMap.put("resetPowerOn", framework != null ? framework.getResetPowerOn() : null);
          statsMap.put("resetSoftwareReset", framework != null ? framework.getResetSoftwareReset() : null);
          statsMap.put("resetWakeFromIdle", framework != null ? framework.getResetWakeFromIdle() : null);
          statsMap.put("resetWakeFromSleep", framework != null ? framework.getResetWakeFromSleep() : null);
          statsMap.put("resetWatchdogTimer", framework != null ? framework.getResetWatchdogTimer() : null);

          // The twelve RS232 fields mirror the first twelve values setSerialConfigs sends.
          statsMap.put("rs232AutoDetectBaudRate", framework != null ? framework.getRs232AutoDetectBaudRate() : null);
          statsMap.put("rs232BaudRate", framework != null ? framework.getRs232BaudRate() : null);
          statsMap.put("rs232BlobMaxSize", framework != null ? framework.getRs232BlobMaxSize() : null);
          statsMap.put("rs232BlobTermChar", framework != null ? framework.getRs232BlobTermChar() : null);
          statsMap.put("rs232BlobTimeout", framework != null ? framework.getRs232BlobTimeout() : null);
          statsMap.put("rs232EchoLocal", framework != null ? framework.getRs232EchoLocal() : null);
          statsMap.put("rs232Enabled", framework != null ? framework.getRs232Enabled() : null);
          statsMap.put("rs232IgnoreEcho", framework != null ? framework.getRs232IgnoreEcho() : null);
          statsMap.put("rs232OutputByteSpacing", framework != null ? framework.getRs232OutputByteSpacing() : null);
          statsMap.put("rs232Parity", framework != null ? framework.getRs232Parity() : null);
          statsMap.put("rs232StopBits", framework != null ? framework.getRs232StopBits() : null);
          statsMap.put("rs232WaitForBlobTermChar", framework != null ? framework.getRs232WaitForBlobTermChar() : null);

          // The RS485 block mirrors the last twelve values setSerialConfigs sends, in the same
          // field set as RS232.
          statsMap.put("rs485AutoDetectBaudRate", framework != null ? framework.getRs485AutoDetectBaudRate() : null);
          statsMap.put("rs485BaudRate", framework != null ? framework.getRs485BaudRate() : null);
          statsMap.put("rs485BlobMaxSize", framework != null ? framework.getRs485BlobMaxSize() : null);
          statsMap.put("rs485BlobTermChar", framework != null ? framework.getRs485BlobTermChar() : null);
          statsMap.put("rs485BlobTimeout", framework != null ? framework.getRs485BlobTimeout() : null);
          statsMap.put("rs485EchoLocal", framework != null ? framework.getRs485EchoLocal() : null);
          statsMap.put("rs485Enabled", framework != null ? framework.getRs485Enabled() : null);
          statsMap.put("rs485IgnoreEcho", framework != null ? framework.getRs485IgnoreEcho() : null);
          statsMap.put("rs485OutputByteSpacing", framework != null ? framework.getRs485OutputByteSpacing() : null);
          statsMap.put("rs485Parity", framework != null ? framework.getRs485Parity() : null);
          statsMap.put("rs485StopBits", framework != null ? framework.getRs485StopBits() : null);
          statsMap.put("rs485WaitForBlobTermChar", framework != null ? framework.getRs485WaitForBlobTermChar() : null);

          // Tester state, affected by registerWiegandTester and resetTesterRegistration.
          statsMap.put("testerCommandStackCount", framework != null ? framework.getTesterCommandStackCount() : null);
          statsMap.put("testerRegistrationSerial", framework != null ? framework.getTesterRegistrationSerial() : null);
          statsMap.put("testerRegistrationStatus", framework != null ? framework.getTesterRegistrationStatus() : null);

          // This is a snapshot of the values at call time. The "on…" notifications carry no data,
          // so Dart has to call getStats again to see what a command changed.
          result.success(statsMap);
          break;

      case "sendWiegandTesterData":
          // Map-style arguments are read by key with call.argument. A Dart Uint8List decodes to
          // byte[], while a plain List of ints does not and is reported as missing.
          Integer bitCountForTester = (Integer) (call.argument("wiegandBitCount") instanceof Integer ? call.argument("wiegandBitCount") : null);
          byte[] wiegandTesterData = (byte[]) (call.argument("wiegandData") instanceof byte[] ? call.argument("wiegandData") : null);
          // Both values are needed; if either one is absent, nothing is sent to the device.
          if (bitCountForTester == null || wiegandTesterData == null) {
              result.error("ERROR", "sendWiegandTesterData requires a wiegandBitCount and wiegandData parameter, got args: " + call.arguments, null);
              break;
          }
          // The copy, not the decoded channel argument, is what goes on to the device.
          byte[] wiegandTesterDataBuffer = Arrays.copyOf(wiegandTesterData, wiegandTesterData.length);
          // The bit count and the buffer are passed as separate values, and no check here ties the
          // bit count to the buffer length.
          if (framework != null) {
              framework.sendWiegandTesterData(bitCountForTester, wiegandTesterDataBuffer);
          }
          result.success(null);
          break;
      case "getDemoLength":
          if (framework != null) {
              // Kotlin function types called from Java must return Unit.INSTANCE. The lambda runs
              // when the framework finishes, which can be well after result.success below has
              // already answered Dart.
              framework.getDemoLength(() -> {
                  getDemoLengthCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "setDebugMode":
          // Takes an explicit mode value, unlike toggleDebugMode, which takes no argument.
          Integer debug_mode = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (debug_mode == null) {
              result.error("ERROR", "setDebugMode requires a mode parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setDebugMode(debug_mode);
          }
          result.success(null);
          break;
      case "connect":
          if (framework != null) {
              // Uses the already selected device object. Choosing a device by id goes through
              // connectToDevice instead.
              framework.connect();
          }
          result.success(null);
          break;
      case "connectToDevice":
          // The device id is a single String argument, the same form the device_id field of
          // getBluetoothDevices carries.
          String deviceIdToConnect = (String) (call.arguments instanceof String ? call.arguments : null);
          if (deviceIdToConnect == null) {
              result.error("ERROR", "connectToDevice requires a deviceId parameter, got args: " + call.arguments, null);
              break;
          }
          // The scanner does the connecting and returns an address. That address is both used as
          // the lookup key below and returned to Dart.
          String newAddress = SelsaFenBluetoothScanner.Companion.getInstance(context).connectToDevice(deviceIdToConnect);
          // Written as "".equals(...) so that a null address does not throw here. When the address
          // is empty the previous selection stays. When the connected-devices map has no entry for
          // the address, framework becomes null.
          if (!"".equals(newAddress)) {
              framework = SelsaFenBluetoothScanner.Companion.getInstance(context).getConnectedDevices().get(newAddress);
          }
          result.success(newAddress);
          break;
      case "disconnectAllDevices":
          // Requires a Dart bool; an int such as 1 arrives as Integer and is rejected.
          Boolean force = (Boolean) (call.arguments instanceof Boolean ? call.arguments : null);
          if (force == null) {
              result.error("ERROR", "disconnectAllDevices requires a force parameter, got args: " + call.arguments, null);
              break;
          }
          // framework is not cleared here, so isDeviceConnected keeps reporting true and device
          // cases keep using the old object.
          SelsaFenBluetoothScanner.Companion.getInstance(context).disconnectAll(force);
          result.success(null);
          break;
      case "isDeviceConnected":
          // Reports only whether a device object is selected, not the Bluetooth link state; that
          // state is the deviceState entry in getStats.
          boolean deviceConnected = framework != null;
          result.success(deviceConnected);
        break;
      case "setHeartbeatTime":
          // The heartbeat value goes to the device unchanged. Completion comes back through
          // onSetHeartbeatTime.
          Integer heartbeatTime = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (heartbeatTime == null) {
              result.error("ERROR", "setHeartbeatTime requires a heartbeatTime parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setHeartbeatTime(heartbeatTime, () -> {
                  setHeartbeatTimeCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "setDeviceAutoConnect":
          // Unlike most setters here, which take Integer, this one needs a Boolean.
          Boolean autoConnect = (Boolean) (call.arguments instanceof Boolean ? call.arguments : null);
          if (autoConnect == null) {
              result.error("ERROR", "setDeviceAutoConnect requires a autoConnect parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setDeviceAutoConnect(autoConnect);
          }
          result.success(null);
        break;
        case "setDeviceManualMode":
          // The mode is sent as an Integer; any value that fits in 32 bits passes this check.
          Integer manualMode = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (manualMode == null) {
              result.error("ERROR", "setDeviceManualMode requires a mode parameter, got args: " + call.arguments, null);
              break;
          }
            if (framework != null) {
            framework.setDeviceManualMode(manualMode);
          }
          result.success(null);
          break;
        case "setDeviceWiegandEnabled":
          // Despite the boolean-sounding name, the status is an Integer, not a Boolean.
          Integer wiegandEnabledStatus = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (wiegandEnabledStatus == null) {
              result.error("ERROR", "setDeviceWiegandEnabled requires a enabled parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setDeviceWiegandEnabled(wiegandEnabledStatus);
          }
          result.success(null);
        break;
      case "setManualWiegand":
          // Same keys and checks as sendWiegandTesterData, but the data goes to setManualWiegand
          // on the device.
          Integer bitCount = (Integer) (call.argument("wiegandBitCount") instanceof Integer ? call.argument("wiegandBitCount") : null);
          byte[] wiegandData = (byte[]) (call.argument("wiegandData") instanceof byte[] ? call.argument("wiegandData") : null);
          if (bitCount == null || wiegandData == null) {
              result.error("ERROR", "setManualWiegand requires a wiegandBitCount and wiegandData parameter, got args: " + call.arguments, null);
              break;
          }
          byte[] wiegandDataBuffer = Arrays.copyOf(wiegandData, wiegandData.length);
          // As in sendWiegandTesterData, the device receives the copy, and the decoded
          // argument is left as it arrived.
          if (framework != null) {
              framework.setManualWiegand(bitCount, wiegandDataBuffer);
          }
          result.success(null);
          break;
      case "getLastPacket":
          if (framework != null) {
              // No data is returned here; completion arrives as onGetLastPacket and the value is
              // read through getStats (deviceLastPacketTime).
              framework.getLastPacket(() -> {
                  getLastPacketCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "getDeviceData":
          if (framework != null) {
              // No completion lambda, so Dart gets no notification when the device data arrives.
              framework.getDeviceData();
          }
          result.success(null);
          break;
      case "deviceExists":
        // Answers from the scanner alone; the selected device plays no part.
        String deviceExistsId = (String) (call.arguments instanceof String ? call.arguments : null);
        if (deviceExistsId == null) {
            result.error("ERROR", "deviceExists requires a deviceId parameter, got args: " + call.arguments, null);
            break;
        }
        // True or false is sent straight back to Dart.
        boolean foundDevice = SelsaFenBluetoothScanner.Companion.getInstance(context).hasDevice(deviceExistsId);
          result.success(foundDevice);
        break;
      case "refreshConnectedDevice":
        // switch to the first connected device when it differs from the current one
          if (SelsaFenBluetoothScanner.Companion.getInstance(context).getConnectedAddresses().isEmpty()) {
              result.success(null);
              break;
          }
        // Takes the first element in the collection's iteration order. Each getConnectedAddresses
        // call fetches the collection anew.
        String address = CollectionsKt.firstOrNull(SelsaFenBluetoothScanner.Companion.getInstance(context).getConnectedAddresses());
        // Also covers a null first element, or a collection that is empty on this second read, by
        // returning success without changing the selection.
        if (address == null) {
            result.success(null);
            break;
        }
        // The selected device's UUID is compared against the first connected address. The
        // selection is swapped only when they differ and the address is not empty.
        // Objects.equals tolerates null on either side.
        if (!Objects.equals(framework != null ? framework.getDeviceUuid() : null, address)
                && !Objects.equals(address, "")) {
            // Example: if the selected device reports UUID "X" and the first address is "Y", the
            // device stored under "Y" becomes selected. If that map has no entry for "Y",
            // framework becomes null.
            framework = SelsaFenBluetoothScanner.Companion.getInstance(context).getConnectedDevices().get(address);
        }
        // Dart gets null whether or not the selection changed, so it cannot tell from this reply
        // whether a switch happened.
        result.success(null);
        break;
        case "clearResetCauses":
          if (framework != null) {
              // No completion lambda; Dart can read the cleared flags later through getStats.
              framework.clearResetCauses();
          }
          result.success(null);
          break;
      case "setFailSafeOption":
          // All nine values are read by key: "delay", then "relay1" through "relay8".
          Integer delay = (Integer) (call.argument("delay") instanceof Integer ? call.argument("delay") : null);
          Integer relay1 = (Integer) (call.argument("relay1") instanceof Integer ? call.argument("relay1") : null);
          Integer relay2 = (Integer) (call.argument("relay2") instanceof Integer ? call.argument("relay2") : null);
          Integer relay3 = (Integer) (call.argument("relay3") instanceof Integer ? call.argument("relay3") : null);
          Integer relay4 = (Integer) (call.argument("relay4") instanceof Integer ? call.argument("relay4") : null);
          Integer relay5 = (Integer) (call.argument("relay5") instanceof Integer ? call.argument("relay5") : null);
          Integer relay6 = (Integer) (call.argument("relay6") instanceof Integer ? call.argument("relay6") : null);
          Integer relay7 = (Integer) (call.argument("relay7") instanceof Integer ? call.argument("relay7") : null);
          Integer relay8 = (Integer) (call.argument("relay8") instanceof Integer ? call.argument("relay8") : null);
          // If any one value is missing, the whole call is rejected and nothing is sent.
          if (delay == null || relay1 == null || relay2 == null || relay3 == null || relay4 == null || relay5 == null|| relay6 == null|| relay7 == null|| relay8 == null) {
              result.error("ERROR", "setFailSafeOption requires a delay and 8 relay values, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              // The relays are passed by position, after the delay. Swapping two relay variables
              // still compiles but changes which relay each value sets.
              framework.setFailSafeOption(delay, relay1, relay2, relay3, relay4, relay5, relay6, relay7, relay8, () -> {
                  setFailSafeOptionCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "pushCloudStatus":
          if (framework != null) {
              // Fire-and-forget; no lambda, so no Dart notification follows.
              framework.pushCloudStatus();
          }
          result.success(null);
          break;
      case "resetAppBoard":
          if (framework != null) {
              // Fire-and-forget. Dart gets success before the board reset has any effect.
              framework.resetAppBoard();
          }
          result.success(null);
        break;
      case "resetRuntime":
          if (framework != null) {
              framework.resetRuntime();
          }
          result.success(null);
        break;
      case "resetTesterRegistration":
          if (framework != null) {
              framework.resetTesterRegistration();
          }
          result.success(null);
        break;
      case "pair":
          // The id is passed to the selected device's pair, not to the scanner. Completion can be
          // checked with getPairResult.
          String scannedDeviceId = (String) (call.arguments instanceof String ? call.arguments : null);
          if (scannedDeviceId == null) {
              result.error("ERROR", "pair requires a scannedDeviceId parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.pair(scannedDeviceId);
          }
          result.success(null);
          break;
      case "setLedsEnabled":
          // The QoS value comes before the power value both in the keys read here and in the call
          // to setLedsEnabled.
          Integer qosLedsEnabled = (Integer) (call.argument("qosLedsEnabled") instanceof Integer ? call.argument("qosLedsEnabled") : null);
          Integer powerLedsEnabled = (Integer) (call.argument("powerLedsEnabled") instanceof Integer ? call.argument("powerLedsEnabled") : null);
          if (qosLedsEnabled == null || powerLedsEnabled == null) {
              result.error("ERROR", "setLedsEnabled requires a qosLedsEnabled and powerLedsEnabled parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setLedsEnabled(qosLedsEnabled, powerLedsEnabled, () -> {
                  setLedsEnabledCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "setSerialConfigs":
          // All 24 keys carry the "new" prefix, which the getStats keys do not.
          Integer rs232Enabled = (Integer) (call.argument("newRs232Enabled") instanceof Integer ? call.argument("newRs232Enabled") : null);
          Integer rs232BaudRate = (Integer) (call.argument("newRs232BaudRate") instanceof Integer ? call.argument("newRs232BaudRate") : null);
          Integer rs232Parity = (Integer) (call.argument("newRs232Parity") instanceof Integer ? call.argument("newRs232Parity") : null);
          Integer rs232StopBits = (Integer) (call.argument("newRs232StopBits") instanceof Integer ? call.argument("newRs232StopBits") : null);
          Integer rs232BlobTimeout = (Integer) (call.argument("newRs232BlobTimeout") instanceof Integer ? call.argument("newRs232BlobTimeout") : null);
          Integer rs232BlobMaxSize = (Integer) (call.argument("newRs232BlobMaxSize") instanceof Integer ? call.argument("newRs232BlobMaxSize") : null);
          Integer rs232OutputByteSpacing = (Integer) (call.argument("newRs232OutputByteSpacing") instanceof Integer ? call.argument("newRs232OutputByteSpacing") : null);
          Integer rs232AutoDetectBaudRate = (Integer) (call.argument("newRs232AutoDetectBaudRate") instanceof Integer ? call.argument("newRs232AutoDetectBaudRate") : null);
          Integer rs232EchoLocal = (Integer) (call.argument("newRs232EchoLocal") instanceof Integer ? call.argument("newRs232EchoLocal") : null);
          Integer rs232WaitForBlobTermChar = (Integer) (call.argument("newRs232WaitForBlobTermChar") instanceof Integer ? call.argument("newRs232WaitForBlobTermChar") : null);
          Integer rs232BlobTermChar = (Integer) (call.argument("newRs232BlobTermChar") instanceof Integer ? call.argument("newRs232BlobTermChar") : null);
          Integer rs232IgnoreEcho = (Integer) (call.argument("newRs232IgnoreEcho") instanceof Integer ? call.argument("newRs232IgnoreEcho") : null);
          Integer rs485Enabled = (Integer) (call.argument("newRs485Enabled") instanceof Integer ? call.argument("newRs485Enabled") : null);
          Integer rs485BaudRate = (Integer) (call.argument("newRs485BaudRate") instanceof Integer ? call.argument("newRs485BaudRate") : null);
          Integer rs485Parity = (Integer) (call.argument("newRs485Parity") instanceof Integer ? call.argument("newRs485Parity") : null);
          Integer rs485StopBits = (Integer) (call.argument("newRs485StopBits") instanceof Integer ? call.argument("newRs485StopBits") : null);
          Integer rs485BlobTimeout = (Integer) (call.argument("newRs485BlobTimeout") instanceof Integer ? call.argument("newRs485BlobTimeout") : null);
          Integer rs485BlobMaxSize = (Integer) (call.argument("newRs485BlobMaxSize") instanceof Integer ? call.argument("newRs485BlobMaxSize") : null);
          Integer rs485OutputByteSpacing = (Integer) (call.argument("newRs485OutputByteSpacing") instanceof Integer ? call.argument("newRs485OutputByteSpacing") : null);
          Integer rs485AutoDetectBaudRate = (Integer) (call.argument("newRs485AutoDetectBaudRate") instanceof Integer ? call.argument("newRs485AutoDetectBaudRate") : null);
          Integer rs485EchoLocal = (Integer) (call.argument("newRs485EchoLocal") instanceof Integer ? call.argument("newRs485EchoLocal") : null);
          Integer rs485WaitForBlobTermChar = (Integer) (call.argument("newRs485WaitForBlobTermChar") instanceof Integer ? call.argument("newRs485WaitForBlobTermChar") : null);
          Integer rs485BlobTermChar = (Integer) (call.argument("newRs485BlobTermChar") instanceof Integer ? call.argument("newRs485BlobTermChar") : null);
          Integer rs485IgnoreEcho = (Integer) (call.argument("newRs485IgnoreEcho") instanceof Integer ? call.argument("newRs485IgnoreEcho") : null);
          // This is an all-or-nothing check: one absent or non-Integer value rejects the whole
          // configuration, so the device never receives a partial update.
          if (rs232Enabled == null || rs232BaudRate == null || rs232Parity == null || rs232StopBits == null || rs232BlobTimeout == null
          || rs232BlobMaxSize == null || rs232OutputByteSpacing == null || rs232AutoDetectBaudRate == null || rs232EchoLocal == null
          || rs232WaitForBlobTermChar == null || rs232BlobTermChar == null || rs232IgnoreEcho == null || rs485Enabled == null
          || rs485BaudRate == null || rs485Parity == null || rs485StopBits == null || rs485BlobTimeout == null
          || rs485BlobMaxSize == null || rs485OutputByteSpacing == null || rs485AutoDetectBaudRate == null || rs485EchoLocal == null
          || rs485WaitForBlobTermChar == null || rs485BlobTermChar == null || rs485IgnoreEcho == null) {
              result.error("ERROR", "setSerialConfigs requires 12 RS232 and 12 RS485 parameters, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              // The 24 Integers are positional: twelve RS232 values, then the same twelve for
              // RS485. A reordering still compiles but writes values to the wrong fields.
              framework.setSerialConfigs(rs232Enabled, rs232BaudRate, rs232Parity, rs232StopBits, rs232BlobTimeout, rs232BlobMaxSize,
                      rs232OutputByteSpacing, rs232AutoDetectBaudRate, rs232EchoLocal, rs232WaitForBlobTermChar, rs232BlobTermChar, rs232IgnoreEcho, rs485Enabled, rs485BaudRate,
                      rs485Parity, rs485StopBits, rs485BlobTimeout, rs485BlobMaxSize, rs485OutputByteSpacing, rs485AutoDetectBaudRate,
                      rs485EchoLocal, rs485WaitForBlobTermChar, rs485BlobTermChar, rs485IgnoreEcho, () -> {
                          setSerialConfigsCallback();
                          return Unit.INSTANCE;
                      });
          }
          result.success(null);
          break;
      case "updateRadioSettings":
          // Seven Integer keys, all required, forwarded in the order listed here.
          Integer radioMode = (Integer) (call.argument("radioMode") instanceof Integer ? call.argument("radioMode") : null);
          Integer powerAmp = (Integer) (call.argument("powerAmp") instanceof Integer ? call.argument("powerAmp") : null);
          Integer spreadingFactor = (Integer) (call.argument("spreadingFactor") instanceof Integer ? call.argument("spreadingFactor") : null);
          Integer bandwidth = (Integer) (call.argument("bandwidth") instanceof Integer ? call.argument("bandwidth") : null);
          Integer retryCount = (Integer) (call.argument("retryCount") instanceof Integer ? call.argument("retryCount") : null);
          Integer acksCount = (Integer) (call.argument("acksCount") instanceof Integer ? call.argument("acksCount") : null);
          Integer hoppingTable = (Integer) (call.argument("hoppingTable") instanceof Integer ? call.argument("hoppingTable") : null);
          if (radioMode == null || powerAmp == null || spreadingFactor == null || bandwidth == null || retryCount == null || acksCount == null|| hoppingTable == null) {
              result.error("ERROR", "updateRadioSettings requires 7 parameters, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              // The completion notifier also logs the resulting radio mode and spreading factor.
              framework.updateRadioSettings(radioMode, powerAmp, spreadingFactor, bandwidth, retryCount, acksCount, hoppingTable, () -> {
                  updateRadioSettingsCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "registerWiegandTester":
          // Five String keys are required. Empty strings pass, since only type and presence are
          // checked.
          String registrarName = (String) (call.argument("registrarName") instanceof String ? call.argument("registrarName") : null);
          String registrarCompany = (String) (call.argument("registrarCompany") instanceof String ? call.argument("registrarCompany") : null);
          String registrarEmail = (String) (call.argument("registrarEmail") instanceof String ? call.argument("registrarEmail") : null);
          String registrarPhone = (String) (call.argument("registrarPhone") instanceof String ? call.argument("registrarPhone") : null);
          String serialNumber = (String) (call.argument("serialNumber") instanceof String ? call.argument("serialNumber") : null);
          if (registrarName == null || registrarCompany == null || registrarEmail == null || registrarPhone == null  || serialNumber == null) {
              result.error("ERROR", "registerWiegandTester requires a registrarName, registrarCompany, registrarEmail, registrarPhone, and a serialNumber parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              // Fire-and-forget; the resulting registration state appears in getStats under
              // testerRegistrationStatus.
              framework.registerWiegandTester(registrarName, registrarCompany, registrarEmail, registrarPhone, serialNumber);
          }
          result.success(null);
          break;
      case "getUnpairResult":
          if (framework != null) {
              // Requests the outcome of an earlier unpair; completion arrives as
              // onGetUnpairResult.
              framework.getUnpairResult(() -> {
                  getUnpairResultCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "getPairResult":
          if (framework != null) {
              // Requests the outcome of an earlier pair; completion arrives as onGetPairResult.
              framework.getPairResult(() -> {
                  getPairResultCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "startBridgeFirmwareUpdate":
          // The firmware type is a String and the image is a byte[] from a Dart Uint8List. Both
          // are checked before any device is involved.
          String firmwareType = (String) (call.argument("firmwareType") instanceof String ? call.argument("firmwareType") : null);
          byte[] firmwareFile = (byte[]) (call.argument("firmwareFile") instanceof byte[] ? call.argument("firmwareFile") : null);
          if (firmwareType == null || firmwareFile == null) {
              result.error("ERROR", "startBridgeFirmwareUpdate requires a firmwareType and firmwareFile parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              // The copy happens only when a device is selected. Without one,
              // the firmware bytes are never touched.
              byte[] fwFileBuffer = Arrays.copyOf(firmwareFile, firmwareFile.length);
              // The first lambda is the success path and the second the failure path. Swapping
              // them would reverse which Dart method each outcome fires.
              framework.startBridgeFirmwareUpdate(firmwareType, fwFileBuffer, () -> {
                  bridgeFirmwareUpdateCompleteCallback();
                  return Unit.INSTANCE;
              }, () -> {
                  bridgeFirmwareUpdateFailureCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "toggleDebugMode":
          if (framework != null) {
              // Takes no argument, so the resulting mode depends on the device's current state;
              // setDebugMode sets it explicitly.
              framework.toggleDebugMode();
          }
          result.success(null);
          break;
      case "getDeviceMfgData":
          // The id is a single String; this case asks the scanner and works without a selected
          // device.
          String bleDeviceId = (String) (call.arguments instanceof String ? call.arguments : null);
          if (bleDeviceId == null) {
              result.error("ERROR", "getDeviceMfgData requires a id parameter, got args: " + call.arguments, null);
              break;
          }
          // The list must hold at least four entries, since positions 0 to 3 are read
          // unconditionally. A shorter list makes List.get throw out of onMethodCall.
          List<String> mfgData = SelsaFenBluetoothScanner.Companion.getInstance(context).getDeviceInfo(bleDeviceId);
          String deviceType = mfgData.get(0);
          String deviceStatus = mfgData.get(1);
          String deviceId = mfgData.get(2);
          String pairedId = mfgData.get(3);
          // Positions 0, 1, 2 and 3 become deviceType, deviceStatus, deviceId and pairedId, in
          // that order.
          result.success(MapsKt.mapOf(
                  TuplesKt.to("deviceType", deviceType),
                  TuplesKt.to("deviceStatus", deviceStatus),
                  TuplesKt.to("deviceId", deviceId),
                  TuplesKt.to("pairedId", pairedId)));
          break;
      case "getHardwareTypeUuid":
          // Returns the value directly, or null when no device is selected.
          result.success(framework != null ? framework.getHardwareTypeUuid() : null);
          break;
      case "getResetCauses":
          if (framework != null) {
              // Completion arrives as onGetResetCauses; the individual causes are the reset*
              // entries of getStats.
              framework.getResetCauses(() -> {
                  getResetCausesCallback();
                  return Unit.INSTANCE;
              });
          }
          result.success(null);
          break;
      case "startScanning":
          Log.d("SelsafenFrameworkPlugin", "startScanning called from Plugin");
          // Results build up in the scanner and are read later through getBluetoothDevices;
          // isScanning reports progress.
          SelsaFenBluetoothScanner.Companion.getInstance(context).startScanning();
          result.success(null);
        break;
      case "setWiegandLedMode":
          // The mode is a single Integer; completion arrives as onSetWiegandLedMode.
          Integer wiegandLedMode = (Integer) (call.arguments instanceof Integer ? call.arguments : null);
          if (wiegandLedMode == null) {
              result.error("ERROR", "setWiegandLedMode requires a wiegandLedMode parameter, got args: " + call.arguments, null);
              break;
          }
          if (framework != null) {
              framework.setWiegandLedMode(wiegandLedMode, () -> {
                  setWiegandLedModeCallback();
                  return Unit.INSTANCE;
              });
        }
          result.success(null);
          break;
      case "getWiegandData":
          // The facility value is read from the key "fac", not "facility". All three must be
          // Integers.
          Integer codeInt = (Integer) (call.argument("code") instanceof Integer ? call.argument("code") : null);
          Integer facilityInt = (Integer) (call.argument("fac") instanceof Integer ? call.argument("fac") : null);
          Integer bitCountInt = (Integer) (call.argument("bitCount") instanceof Integer ? call.argument("bitCount") : null);
          if (codeInt == null || facilityInt == null || bitCountInt == null) {
              result.error("ERROR", "getWiegandData requires a code, fac, and bitCount parameter, got args: " + call.arguments, null);
              break;
          }
          // Computed locally with a new encoder each call, with no device involved. The encoded
          // value is returned to Dart directly, so it must be a type the codec can encode.
          result.success(new WiegandEncoder().encode(codeInt, facilityInt, bitCountInt));
        break;
      default:
        // Unknown method names get notImplemented, which Dart sees as a MissingPluginException.
        result.notImplemented();
    }
  }

  /**
   * Unregisters the handler and drops the channel. Notifications posted afterwards find channel
   * null and are skipped. context and framework are left as they are.
   */
  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Removing the handler before nulling the field means no further Dart calls reach onMethodCall
    // through this channel.
    channel.setMethodCallHandler(null);
    channel = null;
  }
}
