/*
 * Wraps a SoundPool that preloads the app's sound effects and plays them by app-level id. init
 * creates the pool and maps each app id to the sample id returned by load, and play looks that id
 * up and plays it once at the current music-stream volume. init must run before play.
 */
package qtec.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import qtec.Boss.R;

public class QSoundMgr {

    public static final String TAG                  = "QSoundManager";
    public static final int SOUND_ORDER_OK                   = 1;


    private final int SOUNDPOOL_STREAMS = 4;

    private HashMap<Integer, Integer> m_SoundPoolMap;
    private Context m_Context      = null;
    private SoundPool m_SoundPool	= null;

    /**
     * Flat list of pairs: an app sound id, then its raw resource.
     */
    int soundRes[] = {SOUND_ORDER_OK, R.raw.sound_order_ok};

    public void init(Context ctx) {
        m_Context = ctx;
        release();

        // Loading is asynchronous, so play() right after init may be silent.
        m_SoundPool = new SoundPool(SOUNDPOOL_STREAMS, AudioManager.STREAM_MUSIC, 0);
        m_SoundPoolMap = new HashMap<Integer, Integer>();
        // length >> 1 is the pair count; with the 2 entries here, i = 0 maps SOUND_ORDER_OK (1) to
        // the sample id loaded for sound_order_ok.
        for(int i = 0; i < (soundRes.length >> 1); i++)
            m_SoundPoolMap.put(soundRes[i * 2], m_SoundPool.load(m_Context, soundRes[i * 2 + 1], 1));
    }

    public void play(final int idx) {
        if(m_SoundPool != null) {
            AudioManager audioManager = (AudioManager)m_Context.getSystemService(Context.AUDIO_SERVICE);
            float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Integer id = m_SoundPoolMap.get(idx);
            if(id != null) {
                // Loop 0 plays the sample once; an id with no entry in the map is ignored.
                m_SoundPool.setLoop(id, 0);
                m_SoundPool.play(id, volume, volume, 1, 0, 1.0f);
            }
        }
    }

    public void unload() {
        if(m_SoundPoolMap != null) {
            for(int id : m_SoundPoolMap.values())
                m_SoundPool.unload(id);
            m_SoundPoolMap = null;
        }
    }

    public void release() {
        if(m_SoundPool != null) {
            m_SoundPool.release();
            m_SoundPool = null;
        }
    }
}
