// Stand-in for FreeWheel AdManager's IConstants: the event and key names and the enums the app and CTSAdContext use.
package tv.freewheel.ad.interfaces;

public interface IConstants {
    enum ActivityState { CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    enum VideoState { PLAYING, PAUSED, COMPLETED }

    enum TimePositionClass { PREROLL, MIDROLL, POSTROLL }

    enum IdType { CUSTOM }

    enum VideoAssetDurationType { EXACT }

    enum VideoAssetAutoPlayType { ATTENDED }

    enum CapabilityStatus { ON, OFF }

    enum CTSUrlEncryptionType { CTS_URL_ENCRYPTION_TYPE_NONE }

    String EVENT_REQUEST_COMPLETE();

    String EVENT_SLOT_STARTED();

    String EVENT_SLOT_ENDED();

    String EVENT_REQUEST_CONTENT_VIDEO_PAUSE();

    String EVENT_REQUEST_CONTENT_VIDEO_RESUME();

    String INFO_KEY_SUCCESS();

    String INFO_KEY_SLOT_CUSTOM_ID();

    String ADUNIT_PREROLL();
}
