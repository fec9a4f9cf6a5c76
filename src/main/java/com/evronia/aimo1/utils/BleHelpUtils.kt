/*
 * Sets up BLE channels on a vise baseble DeviceMirror and turns incoming notification packets into
 * event objects posted on the default EventBus. Each setup method builds a BluetoothGattChannel
 * for one service and characteristic, then binds it with a callback. The notify variants also
 * enable notification and register a listener keyed by the channel's gattInfoKey. In the notify
 * listeners, byte 1 of a packet selects its kind: 0 posts RealTimeBean, 1 posts DriveGainBean and
 * 2 posts RealTimeDataBean. The payload starts at byte 2, and the layout differs per device
 * variant. The write and read helpers call writeData or readData without a channel argument, so
 * those calls act through the channel bound just before.
 */
package com.evronia.aimo1.utils

import com.evronia.aimo1.mvp.model.bean.DriveGainBean
import com.evronia.aimo1.mvp.model.bean.RealTimeBean
import com.evronia.aimo1.mvp.model.bean.RealTimeDataBean
import com.vise.baseble.callback.IBleCallback
import com.vise.baseble.common.PropertyType
import com.vise.baseble.core.BluetoothGattChannel
import com.vise.baseble.core.DeviceMirror
import com.vise.baseble.exception.BleException
import com.vise.baseble.model.BluetoothLeDevice
import org.greenrobot.eventbus.EventBus
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

object BleHelpUtils {

    //通知描述符
    val CCID=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    //动感车
    val HE_SERVICE_UUID=UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    /**
     * This has the same value as FINGER_CHAR_UUID, so a check against either constant matches
     * notifications from both.
     */
    val HE_CHAR_UUID=UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")

    //手环接口
    val HAND_SERVICE_UUID=UUID.fromString("cdeacb80-5235-4c07-8846-93a37ee6b86d")
    val HAND_CHAR_UUID=UUID.fromString("cdeacb81-5235-4c07-8846-93a37ee6b86d")
    val HAND_TIME_UUID=UUID.fromString("cdeacb82-5235-4c07-8846-93a37ee6b86d")
   //门限
    val THRESHOLD_SERVICE_UUID=UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb")
    val THRESHOLD_CHAR_UUID=UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb")

    //手指接口
    val FINGER_SERVICE_UUID=UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    val FINGER_CHAR_UUID=UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
    /**
     * The finger listener accepts notifications from this characteristic or from FINGER_CHAR_UUID.
     */
    val FINGER_CHAR_UUID_2=UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
    //门限
    val FINGER_THRESHOLD_SERVICE_UUID=UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    private val TAG: String="BleHelpUtils"
  /*
  开启通知的方法
   */
  fun bleNotifyMode(deviceMirror:DeviceMirror,seruuid:UUID,charuuid:UUID){

      // The order of steps is: build a notify channel that includes the CCID descriptor, bind it,
      // call registerNotify(false), then attach a listener under the same gattInfoKey. That
      // listener decodes packets and posts events.
      val bluetoothGattChannel = BluetoothGattChannel.Builder()
              .setBluetoothGatt(deviceMirror.getBluetoothGatt())
              .setPropertyType(PropertyType.PROPERTY_NOTIFY)
              .setServiceUUID(seruuid)
              .setCharacteristicUUID(charuuid)
              .setDescriptorUUID(CCID)
              .builder()
      deviceMirror.bindChannel(object :IBleCallback{
          override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

          }

          override fun onFailure(exception: BleException) {
              // A failed bind clears the mirror, so a caller must set the channel up again before
              // using it.
              deviceMirror.clear()
          }
      },bluetoothGattChannel)
      // False goes with PROPERTY_NOTIFY here. bleIndicateMode passes true alongside
      // PROPERTY_INDICATE.
      deviceMirror.registerNotify(false)
      //接收通知的信号
      deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, object : IBleCallback {
          override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {
              // Only HE characteristic packets longer than 2 bytes are decoded. Byte 0 is never
              // read.
              if(bluetoothGattChannel.characteristicUUID== HE_CHAR_UUID&&data.size>2){
                // Byte 1 is a signed byte, so values 0x80 and above read as negative and fall
                // into the empty else branch.
                when {
                    // Kind 0 needs at least 17 bytes. Bytes 2 to 11 become a 10-byte array and
                    // bytes 12 to 16 a 5-byte array. On a shorter packet copyOfRange throws, and
                    // nothing here catches it.
                    data[1].toInt()==0 -> {
                        //日常数据
                        EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12),data.copyOfRange(12, 17)))
                    }
                    // Kind 1 turns bytes 13 and 14 into signed decimal strings, so 0xC8 becomes
                    // "-56". Bytes 2 to 12 go in as an 11-byte array. At least 15 bytes are
                    // needed.
                    data[1].toInt()==1 -> {
                        //驱动增益
                        EventBus.getDefault().post(DriveGainBean(data[13].toString(),data[14].toString(), data.copyOfRange(2, 13)))
                    }
                    // Kind 2 masks bytes 2 to 5 to the range 0..255, so 0xC8 becomes 200 rather
                    // than -56. At least 6 bytes are needed.
                    data[1].toInt()==2 -> {
// 检测工频信号和1
                        EventBus.getDefault().post(RealTimeDataBean(data[2].toInt() and 0xff,data[3].toInt() and 0xff,data[4].toInt() and 0xff,data[5].toInt() and 0xff))
                    }
                    else -> {       }
                }
              }
          }

          override fun onFailure(exception: BleException) {

          }

      })
  }
    /*
     * 开启手指通知的方法
     * */
    fun bleNotifyFingerMode(deviceMirror:DeviceMirror, seruuid:UUID, charuuid:UUID){
        // This uses the same bind, register and listen sequence as bleNotifyMode, but the channel
        // has no descriptor.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
                .setBluetoothGatt(deviceMirror.getBluetoothGatt())
                .setPropertyType(PropertyType.PROPERTY_NOTIFY)
                .setServiceUUID(seruuid)
                .setCharacteristicUUID(charuuid)
                .setDescriptorUUID(null)
                .builder()
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

            }

            override fun onFailure(exception: BleException) {
                deviceMirror.clear()
            }
        }, bluetoothGattChannel)
        deviceMirror.registerNotify(false)

        //接收通知的信号

        deviceMirror.setNotifyListener(
                bluetoothGattChannel.getGattInfoKey(),
                object : IBleCallback {
                    override fun onSuccess(
                            data: ByteArray,
                            bluetoothGattChannel: BluetoothGattChannel,
                            bluetoothLeDevice: BluetoothLeDevice) {
                        if((bluetoothGattChannel.characteristicUUID== FINGER_CHAR_UUID||bluetoothGattChannel.characteristicUUID== FINGER_CHAR_UUID_2)&&data.size>2){
                            when {
                                data[1].toInt()==0 -> {
                                    //日常数据
                                    try {
                                        // Five zero bytes replace bytes 12 to 16, so only 12 bytes
                                        // are read. The try/catch swallows any exception, so a
                                        // short packet posts nothing.
                                        EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12), byteArrayOf(0,0,0,0,0)))
                                    } catch (e: Exception) {
                                    }
                                }
                                // The layout matches the HE kind 1 packet. Unlike kind 0, this is
                                // not wrapped in a try, so a packet under 15 bytes throws.
                                data[1].toInt()==1 -> {
                                    //驱动增益
                                    EventBus.getDefault().post(DriveGainBean(data[13].toString(),data[14].toString(), data.copyOfRange(2, 13)))
                                }
                                data[1].toInt()==2 -> {
                                    // 检测工频信号和1
                                    if (data.size == 8)
                                        // Only packets of exactly 8 bytes are posted, and the byte
                                        // pairs are swapped: the order is 3, 2, 5, 4. For example,
                                        // data[2]=0x01 and data[3]=0x02 post 2 first and then 1.
                                        EventBus.getDefault().post(RealTimeDataBean( data[3].toInt() and 0xff,data[2].toInt() and 0xff, data[5].toInt() and 0xff, data[4].toInt() and 0xff))
                                }
                                else -> {       }
                            }
                        }
                    }

                    override fun onFailure(exception: BleException) {

                    }
                }
        )

    }
    /*
    * 开启手环通知的方法
    * */
    fun bleHandMode(deviceMirror:DeviceMirror, seruuid:UUID, charuuid:UUID){
        // This hand variant also binds a channel without a descriptor and follows the same
        // register and listen sequence.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
                .setBluetoothGatt(deviceMirror.bluetoothGatt)
                .setPropertyType(PropertyType.PROPERTY_NOTIFY)
                .setServiceUUID(seruuid)
                .setCharacteristicUUID(charuuid)
                .setDescriptorUUID(null)
                .builder()
        deviceMirror.bindChannel(object : IBleCallback {
            override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

            }

            override fun onFailure(exception: BleException) {
                deviceMirror.clear()
            }
        }, bluetoothGattChannel)
        deviceMirror.registerNotify(false)

        //接收通知的信号
        deviceMirror.setNotifyListener(
                bluetoothGattChannel.getGattInfoKey(),
                object : IBleCallback {
                    override fun onSuccess(
                            data: ByteArray,
                            bluetoothGattChannel: BluetoothGattChannel,
                            bluetoothLeDevice: BluetoothLeDevice) {
                       // The kind 0 and kind 1 layouts match the HE packet, including the 17-byte
                       // and 15-byte minimums.
                       if(bluetoothGattChannel.characteristicUUID== HAND_CHAR_UUID&&data.size>2){
                           when {
                               data[1].toInt()==0 -> {
                                   //日常数据
                                   EventBus.getDefault().post(RealTimeBean(data.copyOfRange(2, 12),data.copyOfRange(12, 17)))
                               }
                               data[1].toInt()==1 -> {
                                   //驱动增益
                                   EventBus.getDefault().post(DriveGainBean(data[13].toString(),data[14].toString(), data.copyOfRange(2, 13)))
                               }
                               // For kind 2 the third field is (data[4] & 0xff) + 250 * data[7],
                               // and data[7] stays signed. Bytes 0x10 and 0x02 give 16 + 500 =
                               // 516, while 0xFF at byte 7 counts as -1 and gives 16 - 250 = -234.
                               // Byte 6 is skipped, and at least 8 bytes are needed.
                               data[1].toInt()==2 -> {
// 检测工频信号和1
                                   EventBus.getDefault().post(RealTimeDataBean(data[2].toInt() and 0xff,data[3].toInt() and 0xff,(data[4].toInt() and 0xff)+(250 * data[7]),data[5].toInt() and 0xff))
                               }
                               else -> {       }
                           }
                       }

                    }

                    override fun onFailure(exception: BleException) {

                    }
                }
        )
    }

    /**
     * Cuts a packet into chunks of at most 20 bytes, in order, and returns them as a FIFO queue.
     */
    private fun splitPacketFor20Byte(packet: ByteArray?): Queue<ByteArray> {
        val queue = LinkedList<ByteArray>()
        // A null packet returns an empty queue.
        if (packet != null) {
            var index = 0
            // Because this is a do-while loop, an empty array still produces one chunk, and that
            // chunk is empty.
            do {
                val next = packet.size - index
                val surplusPacket = ByteArray(next)
                // surplusPacket holds every byte from index onward. Only the last short chunk is
                // copied out of it; full chunks are copied straight from packet.
                System.arraycopy(packet, index, surplusPacket, 0, packet.size - index)
                var splitPacket: ByteArray
                // Example: 45 bytes give chunks of 20, 20 and 5. Exactly 40 bytes give two chunks
                // of 20, because the second pass has next equal to 20 and takes the whole
                // remainder.
                if (next <= 20) {
                    splitPacket = ByteArray(next)
                    System.arraycopy(surplusPacket, 0, splitPacket, 0, next)
                    index += next
                } else {
                    splitPacket = ByteArray(20)
                    System.arraycopy(packet, index, splitPacket, 0, 20)
                    index += 20
                }
                queue.offer(splitPacket)
            } while (index < packet.size)
        }
        return queue
    }

    //发送数据的方法
    fun bleWriteData(deviceMirror:DeviceMirror,data:ByteArray,seruuid:UUID,charuuid:UUID){
        // This builds a write channel for the given service and characteristic. The channel also
        // carries the CCID descriptor.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
                .setBluetoothGatt(deviceMirror.bluetoothGatt)
                .setPropertyType(PropertyType.PROPERTY_WRITE)
                .setServiceUUID(seruuid)
                .setCharacteristicUUID(charuuid)
                .setDescriptorUUID(CCID)
                .builder()

        deviceMirror.bindChannel(object :IBleCallback{
            // Both callbacks are empty, so nothing here reports whether the write succeeded or
            // failed.
            override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {}
            override fun onFailure(exception: BleException) {}
        },bluetoothGattChannel)

        // The whole array is handed over in one call.
        deviceMirror.writeData(data)

    }

    //具体的读取数据的方法
    fun bleReadData(deviceMirror:DeviceMirror,seruuid:UUID,charuuid:UUID) {

        // This read channel is built the same way as the write channel, except that its property
        // type is PROPERTY_READ.
        val bluetoothGattChannel = BluetoothGattChannel.Builder()
                .setBluetoothGatt(deviceMirror.bluetoothGatt)
                .setPropertyType(PropertyType.PROPERTY_READ)
                .setServiceUUID(seruuid)
                .setCharacteristicUUID(charuuid)
                .setDescriptorUUID(CCID)
                .builder()

        deviceMirror.bindChannel(object :IBleCallback{
            // The success callback is empty, so this code neither forwards nor stores the value
            // read back.
            override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {}
            override fun onFailure(exception: BleException) {}
        },bluetoothGattChannel)
        deviceMirror.readData()
    }



  fun bleIndicateMode(deviceMirror:DeviceMirror){

      // The service and characteristic are fixed to the HE pair, and the channel uses the indicate
      // property with the CCID descriptor.
      val bluetoothGattChannel = BluetoothGattChannel.Builder()
              .setBluetoothGatt(deviceMirror.getBluetoothGatt())
              .setPropertyType(PropertyType.PROPERTY_INDICATE)
              .setServiceUUID(HE_SERVICE_UUID)
              .setCharacteristicUUID(HE_CHAR_UUID)
              .setDescriptorUUID(CCID)
              .builder()
      deviceMirror.bindChannel(object :IBleCallback{
          override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

          }

          // Unlike the notify variants, a failed bind here does not clear the mirror.
          override fun onFailure(exception: BleException) {

          }

      },bluetoothGattChannel)
      // True is paired with PROPERTY_INDICATE, while the notify methods pass false.
      deviceMirror.registerNotify(true)
      //接收通知的信号
      deviceMirror.setNotifyListener(bluetoothGattChannel.gattInfoKey, object : IBleCallback {
          // The listener is registered under the channel's key, but it takes no action on the data
          // it receives.
          override fun onSuccess(data: ByteArray, bluetoothGattChannel: BluetoothGattChannel, bluetoothLeDevice: BluetoothLeDevice) {

          }

          override fun onFailure(exception: BleException) {

          }

      })
  }

}
