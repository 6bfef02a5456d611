package app.game.scene;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import game.core.DataUtil;

/**
 * Утилита воспроизведения MIDI-файлов.
 *
 * Загружает MIDI-данные из ресурса "music" и воспроизводит их через
 * javax.microedition.media API (MMAPI/MIDP 2.0).
 */
public class MusicPlayer {

  // ---- Состояние воспроизведения ----

  /** Индекс текущего воспроизводимого трека. -1 = ничего не играет */
  int currentTrack = -1;

  /** Данные MIDI-файла со всеми треками */
  byte[] midiData;

  /** Поток данных для MIDI-плеера */
  ByteArrayInputStream midiStream;

  /** Количество повторений каждого трека: -1 = бесконечно, 1 = один раз */
  int[] loopCounts = { -1, -1, -1, -1, -1, 1, 1 };

  /** Текущий активный плеер (статический — один на все вызовы) */
  static Player player = null;

  // ---- Смещения MIDI треков в файле ----

  /**
   * Таблица смещений MIDI-треков в байт-потоке.
   * Трек i занимает байты [offsets[i], offsets[i+1]).
   *
   * 7 треков:
   *   [0] → [1]: 0–2643
   *   [1] → [2]: 2644–6988
   *   [2] → [3]: 6989–9915
   *   [3] → [4]: 9916–12687
   *   [4] → [5]: 12688–17655
   *   [5] → [6]: 17656–18806
   *   [6] → [7]: 18807–19350
   */
  private Player createPlayer(int trackIndex, String type) {
    // Track i is the slice offsets[i] to offsets[i+1]. The list must stay ascending and hold
    // exactly one more entry than loopCounts. trackIndex must be 0..6, or offsets[trackIndex + 1]
    // goes out of range.
    short[] offsets = { 0, 2644, 6989, 9916, 12688, 17656, 18807, 19351 };
    Player player = null;

    try {
      // Ленивая загрузка: читаем весь файл только при первом вызове
      if (midiData == null) {
        // The buffer is sized from the last offset, 19351 bytes, so the last entry must equal the
        // total of all track bytes.
        midiData = new byte[offsets[offsets.length - 1]]; // размер = последнее смещение = 19351 байт
        // The first byte of the resource is skipped, so the track offsets count from the second
        // byte of the file.
        DataUtil.loadResource(midiData, "music", 1);
      }

      // Создаём поток только для нужного трека (slice из midiData)
      midiStream = new ByteArrayInputStream(midiData, offsets[trackIndex],
          offsets[trackIndex + 1] - offsets[trackIndex]);

      // If anything above throws, the exception is only printed and null is returned; the callers
      // then start nothing.
      player = Manager.createPlayer(midiStream, type);
      player.realize();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return player;
  }

  /** Запускает плеер. */
  private void startPlayer(Player player) {
    try {
      player.start();
    } catch (Exception ignored) {
    }
  }

  // ---- Основные методы воспроизведения ----

  /**
   * Запускает воспроизведение трека с указанной громкостью.
   *
   * Если данный трек уже выбран — ничего не делает.
   * Если трек другой — останавливает текущий и запускает новый.
   *
   * @param track  индекс трека (0–6)
   * @param volume уровень громкости, реальная громкость = volume * 20
   */
  public void play(int track, int volume) {
    // Calling again with the same track does nothing, even when the volume differs. Use
    // restartWithVolume to apply a new level to a playing track.
    if (track != currentTrack) {
      stop();
      currentTrack = track;
      if (volume > 0) {
        // player is static, so every MusicPlayer instance shares and replaces the same player.
        player = createPlayer(currentTrack, "audio/midi");
        if (player == null) {
          return;
        }
        player.setLoopCount(loopCounts[currentTrack]);
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        // volume is scaled by 20, so 5 gives 100, the top of the VolumeControl 0 to 100 range.
        // Values above 5 ask for more than 100.
        vc.setLevel(volume * 20);
        startPlayer(player);
      }
    }
  }

  /**
   * Создаёт новый плеер для текущего трека с новым уровнем громкости.
   *
   * Прежний плеер закрывается; новый получает loopCount для currentTrack,
   * устанавливает громкость и запускается.
   *
   * @param volume уровень громкости (0 = ничего не делает)
   */
  public void playWithVolume(int volume) {
    if (volume > 0 && currentTrack >= 0) {
      stop();
      player = createPlayer(currentTrack, "audio/midi");
      if (player == null) {
        return;
      }
      player.setLoopCount(loopCounts[currentTrack]);
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      vc.setLevel(volume * 20);
      startPlayer(player);
    }
  }

  /**
   * Возобновляет воспроизведение текущего плеера, если он не играет.
   *
   * Используется для зацикленных треков (loopCount == -1) — если плеер
   * остановился, перезапускает его без пересоздания.
   */
  public void resumeLooping() {
    // Only tracks with a loop count of -1 are restarted. A one-shot track, with count 1, stays
    // stopped once it ends.
    if (player != null
        && player.getState() != Player.STARTED
        && loopCounts[currentTrack] == -1) {
      startPlayer(player);
    }
  }

  /**
   * Перезапускает текущий трек с новой громкостью.
   *
   * Закрывает плеер, создаёт новый с тем же loopCount и новой громкостью.
   * Если volume = 0 — только останавливает (не создаёт нового).
   *
   * @param volume уровень громкости
   */
  public void restartWithVolume(int volume) {
    // This reuses currentTrack. Before any play call it is still -1.
    if (volume > 0) {
      stop();
      player = createPlayer(currentTrack, "audio/midi");
      if (player == null) {
        return;
      }
      player.setLoopCount(loopCounts[currentTrack]);
      VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
      vc.setLevel(volume * 20);
      startPlayer(player);
    } else {
      stop();
    }
  }

  /**
   * Останавливает воспроизведение.
   *
   * Закрывает плеер через player.close(). currentTrack не сбрасывается.
   */
  public void stop() {
    // currentTrack is kept, so a later play with the same index is ignored until another track is
    // chosen.
    try {
      if (player != null) {
        player.close();
        player = null;
      }
    } catch (Exception ignored) {
    }
  }
}
