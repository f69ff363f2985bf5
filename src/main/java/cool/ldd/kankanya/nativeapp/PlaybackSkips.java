/*
 * Drives skip markers for the current episode. sample is polled with the playback time; it jumps
 * over saved segments, offers intro or outro suggestions inherited from neighbouring episodes, and
 * offers to capture a span the user seeked across. The mark, ad, delete and accept methods edit
 * the segment list. Each edit is persisted through Host and shows a timed notice whose Undo can
 * restore the earlier list, seek back, or reopen an earlier episode. Nothing happens in sample
 * until begin sets an episode, and stop deactivates it again.
 */
package cool.ldd.kankanya.nativeapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PlaybackSkips {
    interface Clock { long now(); }
    /**
     * Callbacks into the player; changed is called whenever prompt or visible state may need
     * redrawing.
     */
    interface Host { void finishEpisode(); void reopen(String episode, int resume); void seekForSkip(int position); void changed(); void persist(String key, List<SkipSegments.Segment> marks); }
    /**
     * Only one prompt is shown at a time; prompt holds one of these values.
     */
    static final int NONE = 0, NOTICE = 1, SUGGESTION = 2, CAPTURE = 3;
    static final long CAPTURE_MS = 8_000, NOTICE_MS = 5_000;
    static final int SUGGESTION_GRACE_MS = 5_000;
    private final Clock clock; private final Host host;
    /**
     * promptUntil is an absolute clock time, and Long.MAX_VALUE means the prompt never times out.
     */
    int prompt = NONE; private long promptUntil = Long.MAX_VALUE; String noticeText = ""; Undo undo;
    /**
     * adStart is -1 when no ad is being marked, otherwise the position where beginAd was called.
     */
    SkipSegments.Segment suggestion; int captureFrom, captureTo; String captureGuess = SkipSegments.AD; int adStart = -1;
    List<SkipSegments.Segment> segments = new ArrayList<>(); boolean marking;
    private String episodeID; private int previous = -1, position, duration; private final SkipSegments.ForwardSkipTracker tracker = new SkipSegments.ForwardSkipTracker();
    /**
     * Segments the user dismissed or undid, kept per episode ID in memory only; they are excluded
     * from auto-skip and from suggestions.
     */
    private final Map<String, Set<SkipSegments.Segment>> suppressed = new HashMap<>(); private List<List<SkipSegments.Segment>> neighbours = new ArrayList<>();

    PlaybackSkips(Clock clock, Host host) { this.clock = clock; this.host = host; }
    /**
     * A NOTICE survives the switch, so the undo of a skip that finished the previous episode can
     * still reopen it.
     */
    void begin(String episode, List<SkipSegments.Segment> saved, List<List<SkipSegments.Segment>> around, int resume) { episodeID = episode; previous = -1; position = Math.max(0, resume); duration = 0; adStart = -1; marking = false; tracker.reset(); segments = new ArrayList<>(saved); neighbours = around; if (prompt != NOTICE) clearPrompt(); host.changed(); }
    void stop() { episodeID = null; adStart = -1; marking = false; tracker.reset(); clearPrompt(); }
    boolean active() { return episodeID != null; }
    void sample(int time, int itemDuration, float rate, int pollMs) {
        if (episodeID == null || time < 0) return;
        int before = prompt;
        position = time;
        if (itemDuration > 0) duration = itemDuration;
        long now = clock.now();
        // Timed prompts expire here, so they end at the first sample at or after their deadline.
        if (now >= promptUntil) clearPrompt();
        int[] candidate = tracker.settled(now);
        // A settled forward-skip span is offered for capture only when no ad is being marked and
        // saved segments don't already cover it.
        if (candidate != null && adStart < 0 && !SkipSegments.covered(candidate[0], candidate[1], segments)) {
            captureFrom = candidate[0]; captureTo = candidate[1]; captureGuess = SkipSegments.guessKind(captureFrom, captureTo, duration);
            show(CAPTURE, CAPTURE_MS);
        }
        // Allowed gap between polls before a jump counts as a seek. With pollMs 500 at rate 1.5:
        // 500*1.5*2+1000 = 2500; rates below 1 count as 1.
        int tolerance = (int) (pollMs * Math.max(1f, rate) * 2) + 1000;
        SkipSegments.Segment jumped = SkipSegments.toSkip(previous, time, tolerance, segments, suppressedFor(episodeID));
        // perform already moves previous to the segment end and calls changed, so the method
        // returns here. The Undo seeks back to the segment start and suppresses it.
        if (jumped != null) { perform(jumped, new Undo(episodeID, jumped.start, null, jumped), "已跳过" + jumped.label()); return; }
        previous = time; updateSuggestion();
        if (prompt != before) host.changed();
    }
    /**
     * previous is moved to the target before the early return, so the next sample compares against
     * where the user landed. While an ad is marked the tracker is not fed.
     */
    void userSeek(int from, int to) { previous = to; position = to; if (episodeID == null || adStart >= 0) return; tracker.seek(from, to, clock.now()); if (prompt == CAPTURE) { clearPrompt(); host.changed(); } }
    private Set<SkipSegments.Segment> suppressedFor(String episode) { Set<SkipSegments.Segment> result = suppressed.get(episode); return result == null ? Collections.emptySet() : result; }
    private void suppress(String episode, SkipSegments.Segment segment) { Set<SkipSegments.Segment> set = suppressed.get(episode); if (set == null) { set = new HashSet<>(); suppressed.put(episode, set); } set.add(segment); }
    /**
     * An intro or outro is suggested only when no segment of that kind is saved. A suggestion is
     * shown while position is in [start, end + 5000), and it never times out by itself.
     */
    private void updateSuggestion() {
        if (episodeID == null || duration <= 0 || prompt == NOTICE || prompt == CAPTURE) return;
        SkipSegments.Segment found = null; Set<SkipSegments.Segment> dismissed = suppressedFor(episodeID);
        for (String kind : new String[]{SkipSegments.INTRO, SkipSegments.OUTRO}) {
            boolean saved = false;
            for (SkipSegments.Segment segment : segments) if (segment.kind.equals(kind)) saved = true;
            if (saved) continue;
            SkipSegments.Segment candidate = SkipSegments.inherited(kind, duration, neighbours); if (candidate == null || dismissed.contains(candidate)) continue;
            if (position >= candidate.start && position < candidate.end + SUGGESTION_GRACE_MS) { found = candidate; break; }
        }
        // Showing is skipped when the same suggestion is already up, which avoids redundant
        // updates on every poll.
        if (found != null) { if (prompt != SUGGESTION || !found.equals(suggestion)) { suggestion = found; show(SUGGESTION, Long.MAX_VALUE); } }
        else if (prompt == SUGGESTION) clearPrompt();
    }
    /**
     * An outro ending within 1000 ms of the duration finishes the episode instead of seeking. With
     * duration 1500000, an end of 1499500 ≥ 1499000 finishes.
     */
    private void perform(SkipSegments.Segment step, Undo rollback, String message) { previous = step.end; noticeText = message; undo = rollback; show(NOTICE, NOTICE_MS); host.changed(); if (SkipSegments.OUTRO.equals(step.kind) && step.end >= duration - 1000) host.finishEpisode(); else host.seekForSkip(step.end); }
    private void show(int value, long duration) { prompt = value; promptUntil = duration == Long.MAX_VALUE ? Long.MAX_VALUE : clock.now() + duration; }
    private void clearPrompt() { prompt = NONE; promptUntil = Long.MAX_VALUE; }
    void markIntroEnd() { SkipSegments.Segment segment = SkipSegments.intro(position); if (segment != null) save(segment, "已标记片头 " + span(segment)); }
    /**
     * With skipNow, the outro is saved and jumped over at once. Its Undo restores the earlier list
     * and seeks back to the segment start.
     */
    void markOutroStart(boolean skipNow) { SkipSegments.Segment segment = SkipSegments.outro(position, duration); if (episodeID == null || segment == null) return; if (!skipNow) { save(segment, "已标记片尾 " + span(segment)); return; } List<SkipSegments.Segment> before = new ArrayList<>(segments); commit(SkipSegments.inserting(segment, segments)); perform(segment, new Undo(episodeID, segment.start, before, null), "已标记并跳过片尾"); }
    void beginAd() { adStart = position; tracker.reset(); if (prompt == CAPTURE) clearPrompt(); host.changed(); }
    /**
     * When SkipSegments.ad returns null for the span, a notice is shown without undo and nothing
     * is saved.
     */
    void endAd() { if (adStart < 0) return; int start = adStart; adStart = -1; SkipSegments.Segment segment = SkipSegments.ad(start, position); if (segment == null) { noticeText = "广告太短，未标记"; undo = null; show(NOTICE, NOTICE_MS); host.changed(); return; } save(segment, "已标记广告 " + span(segment)); }
    void cancelAd() { adStart = -1; host.changed(); }
    void delete(SkipSegments.Segment segment) { if (episodeID == null) return; List<SkipSegments.Segment> before = new ArrayList<>(segments), after = new ArrayList<>(segments); after.remove(segment); commit(after); noticeText = "已删除" + segment.label() + "标记"; undo = new Undo(episodeID, -1, before, null); show(NOTICE, NOTICE_MS); host.changed(); }
    /**
     * Near or past the end (within 1000 ms), the suggestion is only saved. Otherwise it is saved
     * and skipped, e.g. end 90000 with position 89500 only saves.
     */
    void acceptSuggestion() { if (prompt != SUGGESTION || suggestion == null || episodeID == null) return; if (position >= suggestion.end - 1000) save(suggestion, "本集已记住" + suggestion.label()); else { List<SkipSegments.Segment> before = new ArrayList<>(segments); commit(SkipSegments.inserting(suggestion, segments)); perform(suggestion, new Undo(episodeID, suggestion.start, before, null), "已跳过" + suggestion.label() + "，本集已记住"); } }
    void capture(String kind) { if (prompt != CAPTURE) return; SkipSegments.Segment segment = SkipSegments.captured(kind, captureFrom, captureTo, duration); if (segment != null) save(segment, "已记住" + segment.label() + " " + span(segment)); }
    void dismissPrompt() { if (prompt == SUGGESTION && suggestion != null && episodeID != null) suppress(episodeID, suggestion); clearPrompt(); host.changed(); }
    /**
     * position -1, used by save and delete, means restore without seeking. A different episode is
     * reopened at the position instead of seeked.
     */
    void undo() { if (prompt != NOTICE || undo == null) return; clearPrompt(); Undo current = undo; undo = null; if (current.suppress != null) suppress(current.episodeID, current.suppress); if (current.marks != null) { host.persist(current.episodeID, current.marks); if (current.episodeID.equals(episodeID)) segments = new ArrayList<>(current.marks); }
        host.changed(); if (current.position < 0) return; if (current.episodeID.equals(episodeID)) { previous = current.position; host.seekForSkip(current.position); } else host.reopen(current.episodeID, current.position); }
    /**
     * The Undo keeps a copy of the list from before the insert, so undo persists it back.
     */
    private void save(SkipSegments.Segment segment, String message) { if (episodeID == null) return; List<SkipSegments.Segment> before = new ArrayList<>(segments); commit(SkipSegments.inserting(segment, segments)); noticeText = message; undo = new Undo(episodeID, -1, before, null); show(NOTICE, NOTICE_MS); host.changed(); }
    /**
     * Any edit clears an open suggestion, since the saved list may now contain that kind.
     */
    private void commit(List<SkipSegments.Segment> updated) { segments = new ArrayList<>(updated); host.persist(episodeID, segments); if (prompt == SUGGESTION) clearPrompt(); }
    /**
     * Negative values show as 00:00; 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    static String clock(int milliseconds) { int seconds = Math.max(0, milliseconds / 1000); return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60); }
    static String span(SkipSegments.Segment segment) { return clock(segment.start) + "–" + clock(segment.end); }
    /**
     * Holds what undo restores: a seek target (-1 for none), an earlier marker list, and a segment
     * to suppress, either of which may be null.
     */
    static final class Undo { final String episodeID; final int position; final List<SkipSegments.Segment> marks; final SkipSegments.Segment suppress; Undo(String episodeID, int position, List<SkipSegments.Segment> marks, SkipSegments.Segment suppress) { this.episodeID = episodeID; this.position = position; this.marks = marks; this.suppress = suppress; } }
}
