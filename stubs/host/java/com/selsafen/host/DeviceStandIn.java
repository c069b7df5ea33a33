// Stand-in for a device the app talks to over Bluetooth LE: a radio bridge module or a Wiegand
// tester. It advertises through Phone, accepts the app's GATT connection through Robolectric's
// shadows and answers each command frame of the wire protocol from the state it keeps. In DFU mode
// it is the Bluetooth chip's bootloader at the next address, speaking Nordic's Secure DFU protocol.
package com.selsafen.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import crc.checksum.core.algorithm.impl.Crc16;
import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class DeviceStandIn {
    private static final UUID SERVICE = UUID.fromString("5f6d0001-6c73-6166-656e-000000000000");
    private static final UUID WRITE = UUID.fromString("5f6d0002-6c73-6166-656e-000000000000");
    private static final UUID NOTIFY = UUID.fromString("5f6d0003-6c73-6166-656e-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static final UUID DFU_CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    private static final UUID DFU_PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");

    // The app's scanner keeps only devices whose advertised name contains this text.
    private static final String NAME_PREFIX = "SURE-FI ";
    private static final String DFU_NAME = "DfuTarg";

    private static final int COMMAND = 0x01;
    private static final int MODULE = 0x02;
    private static final int TESTER = 0x03;
    private static final int OK = 0;
    private static final int REJECTED = 1;
    private static final int WRONG_CODE = 2;
    private static final int NO_GROUP = 0xFF;
    private static final int RESET_POWER_ON = 0x01;
    private static final int RESET_SOFTWARE = 0x20;
    private static final int RADIO_IDLE = 0;
    private static final int RADIO_FLASHING = 1;
    private static final int RADIO_DONE = 2;
    private static final int RADIO_FAILED = 3;
    private static final int BLOCK_SIZE = 800;
    private static final int FLASH_SIZE = 64 * 1024;
    private static final long BLOCK_MS = 250;
    private static final long ANSWER_MS = 20;
    private static final long CONNECT_MS = 50;
    private static final long RESTART_MS = 100;
    // The bootloader: no larger ATT MTU than the least, so 20 bytes a packet, each written to flash as it comes.
    private static final int DFU_MTU = 23;
    private static final long PACKET_MS = 250;

    private final boolean tester;
    private final String id;
    private final byte[] idBytes;
    private final String address;
    private final String dfuAddress;
    private final byte[] serviceUuid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long createdAt = SystemClock.uptimeMillis();

    // Fixed by the hardware and firmware: {major, minor, build, chipset}.
    private final int[] appVersion;
    private final int[] radioVersion;
    private final int[] bluetoothVersion;
    private final int powerMv;
    private final int batteryMv;
    private final int linkRssi;

    private boolean advertising = true;
    private boolean dfuMode;
    private BluetoothGatt gatt;
    private long runtimeStart = createdAt;
    private long lastPacketAt = createdAt;

    // Back to these defaults on a factory reset.
    private byte[] radioSettings;
    private int heartbeat;
    private int ledsQos;
    private int ledsPower;
    private int failSafeDelay;
    private byte[] failSafeRelays;
    private int debugMode;
    private int wiegandLedMode;
    private int demoMinutes;
    private int wiegandEnabled;
    private int manualMode;
    private int appMode;
    private byte[] serialConfigs;
    private int relays;
    private int resetCauses;
    private byte[] pairedId;
    private String serial;
    private String registrar;
    private int wiegandBits;
    private byte[] wiegandFrame;

    private final Transfer appTransfer = new Transfer(0x24, 0x25);
    private final Transfer radioTransfer = new Transfer(0x1f, 0x20);
    private final Runnable flashTick = this::flashTick;
    private Bootloader bootloader;
    private byte[] bluetoothFirmware;
    private byte[] appFirmware;
    private byte[] radioFirmware;
    private byte[] flashFile;
    private int radioState = RADIO_IDLE;
    private int radioBlocks;

    // id: 6 hex digits; serviceUuid: the 16 advertised bytes in their order, as hex (dashes allowed);
    // variant: offsets versions and voltages so that two devices of a kind differ.
    public DeviceStandIn(boolean tester, String id, String address, String serviceUuid, int variant) {
        this.tester = tester;
        this.id = id.toLowerCase(Locale.ROOT);
        this.idBytes = hex(this.id, 3);
        this.address = address.toUpperCase(Locale.ROOT);
        int last = Integer.parseInt(this.address.substring(15), 16);
        this.dfuAddress = this.address.substring(0, 15) + String.format("%02X", (last + 1) & 0xFF);
        this.serviceUuid = hex(serviceUuid.replace("-", ""), 16);
        appVersion = new int[] {2, 1, 7 + variant, 1};
        radioVersion = new int[] {1, 4, 3 + variant, 2};
        bluetoothVersion = new int[] {3, 0, 12 + variant, 0};
        powerMv = 12000 + 250 * variant;
        batteryMv = 3300 - 100 * variant;
        linkRssi = -62 - 5 * variant;
        defaults();
        for (String reachable : new String[] {this.address, dfuAddress}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reachable)).setGattConnectionInterceptor(this::accept);
        }
        Phone.add(this);
    }

    public String getId() {
        return id;
    }

    public boolean isTester() {
        return tester;
    }

    public String getAddress() {
        return address;
    }

    public byte[] getAppFirmware() {
        return appFirmware == null ? null : appFirmware.clone();
    }

    public byte[] getBluetoothFirmware() {
        return bluetoothFirmware == null ? null : bluetoothFirmware.clone();
    }

    public byte[] getRadioFirmware() {
        return radioFirmware == null ? null : radioFirmware.clone();
    }

    public boolean isRegistered() {
        return !serial.isEmpty();
    }

    // Off: the device is out of reach; it neither advertises nor accepts a new connection.
    public void setAdvertising(boolean on) {
        advertising = on;
    }

    boolean isAdvertising() {
        return advertising;
    }

    String advertisedAddress() {
        return dfuMode ? dfuAddress : address;
    }

    byte[] scanRecord() {
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[] {2, 0x01, 0x06});
        if (!dfuMode) {
            record.put((byte) 17).put((byte) 0x07).put(serviceUuid);
        }
        byte[] name = (dfuMode ? DFU_NAME : NAME_PREFIX + (tester ? "TESTER" : "BRIDGE")).getBytes(UTF_8);
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        record.put((byte) 13).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF)
                .put((byte) (tester ? 0x0A : 0x01)).put((byte) 0).put((byte) 0)
                .put((byte) (pairedId != null ? 1 : 0)).put(idBytes).put(paired());
        return Arrays.copyOf(record.array(), record.position());
    }

    private void defaults() {
        radioSettings = new byte[] {1, 2, 9, 1, 3, 1, 0};
        heartbeat = 60;
        ledsQos = 1;
        ledsPower = 1;
        failSafeDelay = 30;
        failSafeRelays = new byte[8];
        debugMode = 0;
        wiegandLedMode = 0;
        demoMinutes = 0;
        wiegandEnabled = 1;
        manualMode = 0;
        appMode = 0;
        ByteBuffer configs = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        for (int port = 0; port < 2; port++) {
            configs.put((byte) (port == 0 ? 1 : 0)).putInt(port == 0 ? 9600 : 19200).put((byte) 0).put((byte) 1)
                    .putShort((short) 100).putShort((short) 64).putShort((short) 0)
                    .put(new byte[] {0, 0, 0, 13, 0});
        }
        serialConfigs = configs.array();
        relays = 0;
        resetCauses = RESET_POWER_ON;
        pairedId = null;
        serial = "";
        registrar = "";
        wiegandBits = 0;
        wiegandFrame = new byte[0];
    }

    // GATT: the connection completes shortly after connectGatt returns, if the device is in reach at
    // that address: the application's service at its own address, the bootloader's in DFU mode.
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        String to = newGatt.getDevice().getAddress();
        boolean dfu = to.equals(dfuAddress);
        BluetoothGattService service = new BluetoothGattService(dfu ? DFU_SERVICE : SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(dfu ? DFU_PACKET : WRITE, dfu
                ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(dfu ? DFU_CONTROL : NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (dfu ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_READ),
                dfu ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), notify));
        handler.postDelayed(() -> {
            if (advertising && dfu == dfuMode && !shadow.isClosed()) {
                gatt = newGatt;
                shadow.notifyConnection(to);
            }
        }, CONNECT_MS);
    }

    // ResetApplication and StartBleBootloader, and the bootloader once the image is in: the device
    // drops the link and restarts, in its bootloader or its application.
    private void restartLater(boolean toBootloader) {
        BluetoothGatt dropped = gatt;
        String from = advertisedAddress();
        handler.postDelayed(() -> {
            if (dropped != null && dropped == gatt) {
                gatt = null;
                shadowOf(dropped).notifyDisconnection(from);
            }
            dfuMode = toBootloader;
            if (toBootloader) {
                bootloader = new Bootloader();
            } else {
                runtimeStart = SystemClock.uptimeMillis();
                resetCauses |= RESET_SOFTWARE;
            }
        }, RESTART_MS);
    }

    // The device's own time passes: the caller (the DFU service's thread) waits until the app's
    // clock has moved on by ms.
    private static void takes(long ms) {
        long due = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < due) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private byte[] answer(byte[] frame) {
        if (frame.length < 2) {
            return new byte[] {frame.length > 0 ? frame[0] : 0, 0, (byte) NO_GROUP};
        }
        int group = frame[0] & 0xFF;
        int code = frame[1] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(frame, 2, frame.length - 2).slice().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) group).put((byte) code).put((byte) 0);
        int status;
        try {
            status = switch (group) {
                case COMMAND -> command(code, in, out);
                case MODULE -> tester ? NO_GROUP : module(code, in, out);
                case TESTER -> tester ? testerCommand(code, in, out) : NO_GROUP;
                default -> NO_GROUP;
            };
        } catch (BufferUnderflowException e) {
            status = REJECTED;
        }
        if (status != OK) {
            out.position(3);
        }
        out.put(2, (byte) status);
        return Arrays.copyOf(out.array(), out.position());
    }

    private int command(int code, ByteBuffer in, ByteBuffer out) {
        if (tester && code != 7 && code != 10) {
            return NO_GROUP;
        }
        int status = OK;
        switch (code) {
            case 1 -> status = appTransfer.startRow(in);
            case 2 -> status = appTransfer.piece(in);
            case 3 -> {
                byte[] settings = new byte[7];
                in.get(settings);
                radioSettings = settings;
            }
            case 4 -> heartbeat = u16(in);
            case 5 -> status = radioTransfer.startRow(in);
            case 6 -> status = radioTransfer.piece(in);
            case 7 -> {
                if (tester) {
                    registrar = text(in);
                }
            }
            case 10 -> {
                if (tester) {
                    serial = text(in);
                    if (serial.isEmpty()) {
                        registrar = "";
                    }
                }
            }
            case 12 -> {
                int delay = u16(in);
                byte[] failSafe = new byte[8];
                in.get(failSafe);
                failSafeDelay = delay;
                failSafeRelays = failSafe;
            }
            case 13 -> debugMode = u8(in);
            case 17 -> wiegandLedMode = u8(in);
            case 20 -> out.put((byte) radioState).putShort((short) radioBlocks);
            default -> {
            }
        }
        return status;
    }

    private int module(int code, ByteBuffer in, ByteBuffer out) {
        long now = SystemClock.uptimeMillis();
        int status = OK;
        switch (code) {
            case 1 -> version(out, radioVersion);
            case 2 -> version(out, appVersion);
            case 3 -> version(out, bluetoothVersion);
            case 6 -> out.putShort((short) powerMv).putShort((short) batteryMv);
            case 7 -> operating(out);
            case 8 -> out.put((byte) resetCauses);
            case 9 -> out.putInt(seconds(lastPacketAt));
            case 10 -> out.put((byte) radioState).putShort((short) radioBlocks);
            case 11 -> out.put(radioSettings[6]).put((byte) 1);
            case 12 -> out.putInt(seconds(runtimeStart));
            case 13 -> out.put(idBytes).put(paired());
            case 14 -> out.putInt(seconds(createdAt));
            case 18 -> defaults();
            case 20 -> restartLater(false);
            case 21 -> {
                byte[] other = new byte[3];
                in.get(other);
                pairedId = other;
                lastPacketAt = now;
            }
            case 22 -> out.put((byte) (pairedId != null ? 1 : 0)).put(paired());
            case 23 -> pairedId = null;
            case 24 -> out.put((byte) (pairedId == null ? 1 : 0)).put(paired());
            case 25 -> {
                resetCauses = 0;
                out.put((byte) resetCauses);
            }
            case 26 -> {
                long seconds = u32(in);
                runtimeStart = now - seconds * 1000;
                out.putInt((int) seconds);
            }
            case 27 -> info(out);
            case 28 -> {
                relays = u8(in) & 0x0F;
                sentPacket(now);
                operating(out);
            }
            case 29 -> {
                status = wiegand(in);
                if (status == OK) {
                    sentPacket(now);
                    operating(out);
                }
            }
            case 30 -> {
                status = radioTransfer.start(u32(in));
                handler.removeCallbacks(flashTick);
                radioState = RADIO_IDLE;
                radioBlocks = 0;
            }
            case 33 -> status = radioTransfer.endRow(u16(in));
            case 34 -> status = finishRadio();
            case 35 -> status = appTransfer.start(u32(in));
            case 38 -> status = appTransfer.endRow(u16(in));
            case 39 -> {
                byte[] file = appTransfer.finish();
                status = file == null ? REJECTED : OK;
                if (file != null) {
                    appFirmware = file;
                    appVersion[2]++;
                }
            }
            case 40 -> restartLater(true);
            case 43 -> {
                int qos = u8(in);
                ledsPower = u8(in);
                ledsQos = qos;
                out.put((byte) ledsQos).put((byte) ledsPower);
            }
            case 48 -> {
                demoMinutes = u16(in);
                out.putShort((short) demoMinutes);
            }
            case 50 -> {
                wiegandEnabled = u8(in);
                out.put((byte) wiegandEnabled);
            }
            case 51 -> {
                manualMode = u8(in);
                info(out);
            }
            case 54 -> {
                byte[] configs = new byte[36];
                in.get(configs);
                serialConfigs = configs;
                out.put(serialConfigs);
            }
            case 56 -> out.put(radioSettings);
            case 57 -> out.put((byte) ledsQos).put((byte) ledsPower);
            case 58 -> out.putShort((short) failSafeDelay).put(failSafeRelays);
            case 59 -> out.put((byte) debugMode);
            case 61 -> out.put((byte) wiegandLedMode);
            case 62 -> out.putShort((short) demoMinutes);
            case 63 -> out.putShort((short) heartbeat);
            case 64 -> out.put((byte) wiegandEnabled);
            case 65 -> out.put(serialConfigs);
            default -> {
            }
        }
        return status;
    }

    private int testerCommand(int code, ByteBuffer in, ByteBuffer out) {
        int status = OK;
        switch (code) {
            case 1 -> version(out, appVersion);
            case 2 -> version(out, bluetoothVersion);
            case 3 -> out.putShort((short) powerMv).putShort((short) batteryMv);
            case 4 -> out.put((byte) relays);
            case 5 -> out.put((byte) resetCauses);
            case 6 -> out.put((byte) appMode);
            case 7 -> {
                out.put((byte) (isRegistered() ? 1 : 0));
                for (String text : new String[] {serial, id + "-1", id + "-2"}) {
                    byte[] bytes = text.getBytes(UTF_8);
                    out.put((byte) bytes.length).put(bytes);
                }
            }
            case 8 -> out.putInt(seconds(runtimeStart));
            case 10 -> restartLater(false);
            case 11 -> {
                resetCauses = 0;
                out.put((byte) resetCauses);
            }
            case 12 -> {
                status = wiegand(in);
                if (status == OK) {
                    out.put((byte) wiegandBits).putInt((int) wiegandValue()).put(wiegandFrame);
                }
            }
            case 16 -> defaults();
            default -> {
            }
        }
        return status;
    }

    private void version(ByteBuffer out, int[] version) {
        out.put((byte) version[0]).put((byte) version[1]).putShort((short) version[2]).put((byte) version[3]);
    }

    // Radio link values are those of a working link while paired, none otherwise.
    private void operating(ByteBuffer out) {
        boolean linked = pairedId != null;
        out.put((byte) relays).put(radioSettings[4]).put((byte) 0)
                .put((byte) (linked ? linkRssi : 0)).put((byte) (linked ? 9 : 0))
                .put((byte) (linked ? 100 : 0)).put((byte) (linked ? 4 : 0))
                .put((byte) wiegandBits).putInt((int) wiegandValue()).put(wiegandFrame);
    }

    private void info(ByteBuffer out) {
        out.put((byte) (tester ? 0x0A : 0x01)).put((byte) (pairedId != null ? 1 : 0)).put((byte) manualMode)
                .put(serviceUuid);
    }

    private void sentPacket(long now) {
        if (pairedId != null) {
            lastPacketAt = now;
        }
    }

    private int wiegand(ByteBuffer in) {
        int bits = u8(in);
        byte[] frame = new byte[(bits + 7) / 8];
        in.get(frame);
        if (bits < 2 || bits > 34) {
            return REJECTED;
        }
        wiegandBits = bits;
        wiegandFrame = frame;
        return OK;
    }

    // The data bits between the first and the last (parity) bit, most significant first.
    private long wiegandValue() {
        long value = 0;
        for (int bit = 1; bit < wiegandBits - 1; bit++) {
            value = value << 1 | (wiegandFrame[bit / 8] >> (7 - bit % 8) & 1);
        }
        return value;
    }

    private int finishRadio() {
        byte[] file = radioTransfer.finish();
        if (file == null) {
            radioState = RADIO_FAILED;
            return REJECTED;
        }
        flashFile = file;
        radioState = RADIO_FLASHING;
        radioBlocks = 0;
        handler.removeCallbacks(flashTick);
        handler.postDelayed(flashTick, BLOCK_MS);
        return OK;
    }

    private void flashTick() {
        radioBlocks++;
        if ((long) radioBlocks * BLOCK_SIZE < flashFile.length) {
            handler.postDelayed(flashTick, BLOCK_MS);
            return;
        }
        radioState = RADIO_DONE;
        radioFirmware = flashFile;
        radioVersion[2]++;
    }

    private byte[] paired() {
        return pairedId != null ? pairedId : new byte[3];
    }

    private static int seconds(long since) {
        return (int) ((SystemClock.uptimeMillis() - since) / 1000);
    }

    private static int u8(ByteBuffer in) {
        return in.get() & 0xFF;
    }

    private static int u16(ByteBuffer in) {
        return in.getShort() & 0xFFFF;
    }

    private static long u32(ByteBuffer in) {
        return in.getInt() & 0xFFFFFFFFL;
    }

    private static String text(ByteBuffer in) {
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        return new String(bytes, UTF_8);
    }

    private static byte[] hex(String text, int length) {
        byte[] bytes = HexFormat.of().parseHex(text);
        if (bytes.length != length) {
            throw new IllegalArgumentException("expected " + length + " bytes of hex: " + text);
        }
        return bytes;
    }

    // The Bluetooth chip's bootloader (Secure DFU): it takes the init packet, whose first four bytes
    // give the image size, and the image in objects. A checksum request is answered with the offset
    // and the CRC32 of what the current kind of object holds; once the whole image is executed the
    // device keeps it and restarts in its application, its Bluetooth build one higher.
    private final class Bootloader {
        private static final int COMMAND_OBJECT = 1;
        private static final int SUCCESS = 0x01;
        private static final int NOT_SUPPORTED = 0x02;
        private static final int INVALID_OBJECT = 0x05;
        private static final int[] MAX_SIZE = {256, 4096};

        private final ByteArrayOutputStream[] received = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        private int type = COMMAND_OBJECT;
        private long imageSize = -1;

        void packet(byte[] value) {
            received[type - 1].writeBytes(value);
        }

        // A control point request and its answer: 0x60, the op code, the result and the data.
        byte[] request(byte[] value) {
            ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer out = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
            int op = u8(in);
            out.put((byte) 0x60).put((byte) op).put((byte) SUCCESS);
            switch (op) {
                case 0x01 -> { // Create: a new command object replaces the init packet
                    // The object size that follows the type is never read, so an object of any
                    // size is accepted; Nordic's Secure DFU bootloader rejects a Create whose size
                    // is above that type's maximum.
                    type = u8(in);
                    if (type == COMMAND_OBJECT) {
                        received[0].reset();
                    }
                }
                // The requested interval is never read: the bootloader in Nordic's Secure DFU,
                // given a nonzero value, answers after every that many data packets with a
                // checksum notification, and here the app gets no answers between its own checksum
                // requests.
                case 0x02 -> { // Set packet receipt notifications: the bootloader sends none
                }
                case 0x03 -> checksum(out);
                case 0x04 -> out.put(2, (byte) execute());
                case 0x06 -> { // Select: the largest object of that type, and what it holds
                    type = u8(in);
                    out.putInt(MAX_SIZE[type - 1]);
                    checksum(out);
                }
                default -> out.put(2, (byte) NOT_SUPPORTED);
            }
            return Arrays.copyOf(out.array(), out.position());
        }

        private void checksum(ByteBuffer out) {
            byte[] bytes = received[type - 1].toByteArray();
            CRC32 crc = new CRC32();
            crc.update(bytes);
            out.putInt(bytes.length).putInt((int) crc.getValue());
        }

        private int execute() {
            byte[] bytes = received[type - 1].toByteArray();
            if (type == COMMAND_OBJECT) {
                if (bytes.length < 4) {
                    return INVALID_OBJECT;
                }
                // Only the first four bytes are read, as a little-endian image size; Nordic's
                // Secure DFU bootloader takes the init packet as an encoded command, checks it on
                // Execute and refuses one it cannot accept.
                imageSize = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            } else if (bytes.length == imageSize) {
                bluetoothFirmware = bytes;
                bluetoothVersion[2]++;
                restartLater(false);
            }
            return SUCCESS;
        }
    }

    // One firmware file being received row by row.
    private static final class Transfer {
        private final int startRowCode;
        private final int rowPieceCode;
        private final ByteArrayOutputStream file = new ByteArrayOutputStream();
        private boolean started;
        private long size;
        private int row;
        private int rowCrc;
        private int rowFilled;
        private byte[] rowBytes;

        Transfer(int startRowCode, int rowPieceCode) {
            this.startRowCode = startRowCode;
            this.rowPieceCode = rowPieceCode;
        }

        // The announced row count is not checked: the finish compares the size only. An image
        // larger than the flash is refused.
        int start(long size) {
            if (size > FLASH_SIZE) {
                return REJECTED;
            }
            started = true;
            this.size = size;
            file.reset();
            rowBytes = null;
            return OK;
        }

        int startRow(ByteBuffer in) {
            if (u8(in) != startRowCode) {
                return WRONG_CODE;
            }
            int number = u16(in);
            int length = u16(in);
            rowCrc = u16(in);
            row = number;
            rowBytes = new byte[length];
            rowFilled = 0;
            return OK;
        }

        int piece(ByteBuffer in) {
            if (u8(in) != rowPieceCode) {
                return WRONG_CODE;
            }
            int offset = u16(in);
            int length = in.remaining();
            if (rowBytes == null || offset + length > rowBytes.length) {
                return REJECTED;
            }
            in.get(rowBytes, offset, length);
            rowFilled = Math.max(rowFilled, offset + length);
            return OK;
        }

        int endRow(int number) {
            boolean good = rowBytes != null && number == row && rowFilled == rowBytes.length
                    && (new Crc16().calculate(rowBytes) & 0xFFFF) == rowCrc;
            if (good) {
                file.writeBytes(rowBytes);
            }
            rowBytes = null;
            return good ? OK : REJECTED;
        }

        // The whole file when its size is the one announced, else null.
        byte[] finish() {
            if (!started || file.size() != size) {
                return null;
            }
            started = false;
            return file.toByteArray();
        }
    }

    // Sits between the shadow gatt and the app's callback: passes everything on, takes the
    // command frames the app writes and notifies the answers. On the bootloader's link it takes
    // the DFU service's packets and control point requests, on the calling thread as the DFU
    // service waits for each.
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private boolean notifying;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        private void receive(BluetoothGatt from, byte[] frame) {
            ShadowBluetoothGatt shadow = shadowOf(from);
            if (dfuMode || !shadow.isConnected() || shadow.isClosed()) {
                return;
            }
            gatt = from;
            byte[] answer = answer(frame);
            if (notifying) {
                notify.setValue(answer);
                app.onCharacteristicChanged(from, notify, answer);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                byte[] value = d.getValue();
                notifying = value != null && value.length > 0 && (value[0] & 1) != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? null : c.getValue().clone();
            if (c.getUuid().equals(DFU_PACKET) && value != null) {
                bootloader.packet(value);
                takes(PACKET_MS);
            }
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(WRITE) && value != null) {
                handler.postDelayed(() -> receive(g, value), ANSWER_MS);
            } else if (c.getUuid().equals(DFU_CONTROL) && value != null && notifying) {
                takes(ANSWER_MS);
                byte[] answer = bootloader.request(value);
                notify.setValue(answer);
                app.onCharacteristicChanged(g, notify, answer);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, Math.min(mtu, DFU_MTU), status);
        }
    }
}
