// Stand-in for the radio streaming library (co.mobiwise.library.radio), written for this
// project from its callers: the events RadioManager reports.
package co.mobiwise.library.radio;

public interface RadioListener {
    void onRadioLoading();

    void onRadioConnected();

    void onRadioStarted();

    void onRadioStopped();

    void onMetaDataReceived(String s, String s2);

    void onError();
}
