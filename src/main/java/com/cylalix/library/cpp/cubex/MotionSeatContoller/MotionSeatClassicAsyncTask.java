package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to one bonded device on the background thread, then reads until cancelled
 * or an I/O error. Each received chunk reaches the data listener on the UI thread through progress
 * updates.
 */
final class MotionSeatClassicAsyncTask extends AsyncTask<BluetoothDevice, byte[], Boolean> {
    // 상태 이넘
    enum Status {
        Connected,
        NotConnected,
        Disconnected,
        Error
    }

    interface IStatusListener {

        void onStatus(MotionSeatClassicAsyncTask.Status status);
    }

    interface IDataReceiveListener{
        void onDataReceive(byte[] data);
    }

    private IStatusListener statusListener = null;
    private IDataReceiveListener dataReceiveListener = null;

    /**
     * This is the standard Serial Port Profile UUID, so the remote device must offer an SPP
     * service.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private BufferedInputStream reader;
    private BufferedOutputStream writer;

    /**
     * 비동기 작업 백그라운드에서 수행되는 함수
     *
     * @param params 블루투스 장치 객체를 1개 이상 가지는 객체 배열
     * @return 블루투스 소켓이 정상적으로 열릴 경우 true, 문제가 발생한 경우 false 반환
     */
    @Override
    protected Boolean doInBackground(BluetoothDevice... params) {
        device = null;
        // The do/while(false) block lets each failed step leave with false. True means a
        // connection was made and the receive loop has ended.
        do {
            // 매개변수가 존재하지 않는 경우, false 를 반환함
            if (params.length < 1) {
                return false;
            }

            // 첫번째 블루투스 장치 객체를 저장 (현재 시스템에서는 단일 블루투스 장치만 사용하므로!)
            device = params[0];
            if (device == null) {
                return false;
            }

            // 블루투스 어댑터 객체 생성
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // 페어링된 디바이스 필터 추출
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // Only bonded devices are accepted. An unpaired device returns false before any socket
            // is created, and it is still reported as NotConnected.
            if (!pairedDevices.contains(device)) {
                return false;
            }

            // 블루투스 장치 기기 검색 취소 (블루투스 소켓에 부하를 줄 수 있기 때문!)
            adapter.cancelDiscovery();

            // 블루투스 클래식 소켓 인스턴스 생성
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException ignored) {
                return false;
            }

            // 블루투스 클래식 소켓 접속 시작
            try {
                socket.connect();
            } catch (IOException e) {
                // The socket is closed after a failed connect so it is not left open. The close
                // error is ignored because false is returned anyway.
                try {
                    socket.close();
                } catch (IOException e2) {
                }
                return false;
            }

            // 입력 버퍼 설정
            try {
                reader = new BufferedInputStream(socket.getInputStream());
                writer = new BufferedOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                return false;
            }

            // 이벤트 성공 발송
            if (statusListener != null) {
                // Connected is reported from the background thread, not the UI thread, so the
                // listener must not touch views directly.
                statusListener.onStatus(Status.Connected);
            }

            // 반복문 시작
            receiveLoop();
        } while (false);
        return true;
    }

    /**
     * 비동기 작업이 종료되었을 경우 발생하는 이벤트
     *
     * @param aBoolean 블루투스 소켓이 정상적으로 작동되었는지(에러 유무) 판단
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Without a cancel, AsyncTask does not run onCancelled, so its socket close is called here
        // once the receive loop or a failed step has ended.
        onCancelled(aBoolean);

        // device is null only when no device or a null device was passed, and then no status is
        // reported. After cancellation AsyncTask calls onCancelled instead of this method, so no
        // Disconnected status follows.
        if (device != null) {
            if (statusListener != null) {
                if (!aBoolean) {
                    statusListener.onStatus(Status.NotConnected);
                } else {
                    statusListener.onStatus(Status.Disconnected);
                }
            }
        }
    }

    /**
     * 백그라운드 작업의 결과값이 업데이트 될 경우 발생하는 이벤트
     *
     * @param values 수신한 버퍼 데이터가 전달됨
     */
    @Override
    protected void onProgressUpdate(byte[]... values) {
        // Only the first array is forwarded. receiveLoop always publishes exactly one chunk per
        // call.
        if (values.length == 0) {
            return;
        }

        // 최신 블루투스 수신 버퍼 데이터를 발송함
        if (dataReceiveListener != null) {
            dataReceiveListener.onDataReceive(values[0]);
        }
    }

    /**
     * 비동기 작업 종료됨
     * @param result 결과
     */
    @Override
    protected void onCancelled(Boolean result) {
        // 블루투스 클래식 소켓 닫기
        try {
            // AsyncTask runs this on the UI thread only after doInBackground has returned, so the
            // receive loop is no longer using the streams.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }

        // 모든 클래스 변수 초기화
        socket = null;
        reader = null;
        writer = null;
    }

    /**
     * 데이터 수신 반복문
     */
    private void receiveLoop() {
        // available() is polled instead of blocking in read, so cancellation is checked about
        // every 1 ms while idle.
        while (!isCancelled()){
            try {
                // 입력버퍼의 사용가능한 길이를 계산
                int availableBufferLength = reader.available();
                // 수신버퍼길이가 0이면 수신버퍼에 데이터가 들어오지 않은 상태이므로 1ms(sleep) 이후 루프를 다시 시작합니다.
                if(availableBufferLength < 1)
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                // 입력버퍼의 사용가능한 만큼의 길이를 가진 바이트 배열을 생성
                byte[] inputBuffer = new byte[availableBufferLength];
                // 입력버퍼를 읽어서 바이트배열에 복사
                reader.read(inputBuffer,0,availableBufferLength);
                // UI스레드에 수신버퍼 데이터를 전달함
                publishProgress(inputBuffer);
            }
            catch (IOException e) {
                // 사용자에게 에러 발생을 알리기 위해 에러 형태로 상태값 변경
                if (statusListener != null) {
                    // Error is reported from the background thread. The method then returns
                    // normally, so doInBackground returns true and onPostExecute later reports
                    // Disconnected as well.
                    statusListener.onStatus(Status.Error);
                }
                return;
            }
        }
    }

    /**
     * Writes and flushes right away on the caller's thread. Before the streams are opened, and
     * after onCancelled clears them, the call does nothing.
     */
    public void sendBuffer(byte[] outputBuffer)
    {
        try {
            if(writer != null)
            {
                writer.write(outputBuffer);
                writer.flush();
            }
        }
        catch (IOException e) {
            // 사용자에게 에러 발생을 알리기 위해 에러 형태로 상태값 변경
            if (statusListener != null) {
                statusListener.onStatus(Status.Error);
            }
        }
    }

    /**
     * 이벤트 리스너 등록
     *
     * @param listener 리시버 리스너
     */
    void setOnStatusListener(IStatusListener listener) {
        statusListener = listener;
    }

    public void setOnDataReceiveListener(IDataReceiveListener listener)
    {
        dataReceiveListener = listener;
    }
}
