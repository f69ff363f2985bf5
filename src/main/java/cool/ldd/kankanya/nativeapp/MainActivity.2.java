package cool.ldd.kankanya.nativeapp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final Set<String> itemIDs = new HashSet<>();

    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout categoryRow;
    private GridLayout grid;
    private TextView status;
    private LinearLayout retryHost;
    private Button more;
    private Button resumeButton;
    private LinearLayout pageHeader;
    private ImageView detailBackdrop;
    private View detailShade;
    /**
     * -1 means no blur step has been applied to the current backdrop.
     */
    private int detailBlurStep = -1;
    private int generation;
    private boolean foreground;
    private int page;
    private boolean hasMore;
    private int sourceIndex;
    private JSONObject detail;
    private String serverOrigin = "https://media-portal.example";
    private String screen = "home";
    private String category = "";
    private String selectedID = "";
    private JSONArray categories = new JSONArray();
    private JSONArray items = new JSONArray();
    private JSONObject last = new JSONObject();

    private void focusStyle(View button) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, shape(0xff4a3520, 0xffff9500));
        states.addState(new int[] { android.R.attr.state_pressed }, shape(0xff4a3520, 0xffff9500));
        states.addState(new int[] {}, shape(0xff202832, Color.TRANSPARENT));
        button.setBackground(states);
        button.setFocusable(true);
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
    }

    private void plainStyle(View button) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, shape(0xff4a3520, 0xffff9500));
        states.addState(new int[] { android.R.attr.state_pressed }, shape(0x22ffffff, Color.TRANSPARENT));
        states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        button.setBackground(states);
        button.setFocusable(true);
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
    }

    private Button button(String label, Runnable action) {
        Button button = new ActionButton(this);
        button.setAllCaps(false);
        button.setTextColor(0xffeef2f6);
        button.setTextSize(wide() ? 18 : 15);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        focusStyle(button);
        // Controls are woken before the action runs, on every button made here.
        button.setOnClickListener(view -> { wakeControls(); action.run(); });
        button.setText(label);
        return button;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }


    private void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        parent.addView(button, params);
    }

    private void addControl(LinearLayout parent, Button button) {
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setTextSize(wide() ? 18 : 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        parent.addView(button, params);
    }

    private TextView heading(String title) {
        TextView label = text(title.isEmpty() ? "看吧" : "看吧 · " + title, wide() ? 23 : 20);
        label.setTypeface(null, Typeface.BOLD);
        label.setMinimumHeight(dp(48));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setContentDescription("打开设置");
        label.setTag("open-settings");
        plainStyle(label);
        label.setOnClickListener(view -> openSettings());
        return label;
    }


    private void shell(String title, boolean back) {
        // Leaving any screen through the shell closes the chat and restores the soft input mode it
        // changed.
        closeRequestChat();
        // Each new screen moves generation on, so requests tagged by an earlier screen carry an
        // older value.
        generation++;
        applySystemBars(false);
        boolean cinema = screen.equals("detail");
        int side = sidePadding();
        root = column();
        // On the detail screen the page is transparent so the backdrop behind it shows through.
        root.setBackgroundColor(cinema ? 0x00000000 : 0xff101419);
        root.setPadding(0, dp(8), 0, 0);
        LinearLayout header = row();
        header.setPadding(side, 0, side, 0);
        pageHeader = header;
        if (back) {
            Button backButton = button("返回", this::onBackPressed);
            plainStyle(backButton);
            backButton.setMinWidth(dp(48));
            backButton.setPadding(0, 0, 0, 0);
            header.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        header.addView(heading(title), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weighted spacer pushes any later header views, such as the chat or resume button, to the
        // far end.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        root.addView(header);
        status = text("", 14);
        status.setVisibility(View.GONE);
        root.addView(status);

        status.setPadding(dp(8) + side, dp(6), side + dp(8), dp(6));
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Retry views go into the body by default; the home screen moves this to its own area.
        retryHost = body;
        detailBackdrop = null;
        detailShade = null;
        detailBlurStep = -1;
        if (!cinema) {
            setContentView(root);
            return;
        }

        // Detail screen: backdrop image, gradient and fade shade stacked under the page.
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(0xff101419);
        detailBackdrop = new ImageView(this);
        detailBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        detailBackdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Children are stacked in add order: backdrop, gradient, fade shade, then the page on top.
        stage.addView(detailBackdrop, new FrameLayout.LayoutParams(-1, -1));
        View photoShade = new View(this);
        photoShade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xaa000000, 0x11000000, 0x88101419, 0xf0101419 }));
        stage.addView(photoShade, new FrameLayout.LayoutParams(-1, -1));
        detailShade = new View(this);
        detailShade.setBackgroundColor(0xff101419);
        // The fade shade starts fully transparent, leaving the backdrop visible.
        detailShade.setAlpha(0f);
        stage.addView(detailShade, new FrameLayout.LayoutParams(-1, -1));
        stage.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Only the detail page pads itself by the system window insets, keeping its content clear
        // of the bars while the backdrop fills the whole stage.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop() + dp(8),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(stage);
        // Asks for insets again so the listener runs for this newly attached root.
        root.requestApplyInsets();
    }

    private void status(String message) {
        if (status != null) {
            status.setText(message);
            // An empty message hides the status line instead of leaving a blank row.
            status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private RequestChatView requestChat;
    private int requestChatInputMode;

    private void closeRequestChat() {
        if (requestChat != null) {
            requestChat.pause();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden while the view's window token is still at hand, before the
            // reference is dropped.
            if (input != null) input.hideSoftInputFromWindow(requestChat.getWindowToken(), 0);
            requestChat = null;
            getWindow().setSoftInputMode(requestChatInputMode);
        }
    }

    private void showRequestChat() {
        if (remoteSpeedControls()) return;
        if (deviceToken() == null) { showActivation(null); return; }
        // Closing any open chat first ensures the input mode saved below is the mode from before
        // the chat, not ADJUST_RESIZE left by an earlier chat.
        closeRequestChat();
        stopVideo();
        generation++;
        screen = "request-chat";
        applySystemBars(false);
        // Saved so closeRequestChat can put the window back to this mode.
        requestChatInputMode = getWindow().getAttributes().softInputMode;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        requestChat = new RequestChatView(this, serverOrigin, deviceToken(), this::showHome, this::revokeDevice);
        setContentView(requestChat);
        // The chat is resumed only while the activity is in the foreground.
        if (foreground) requestChat.resume();
    }

    private boolean hasScopedWatch() {
        // A saved watch only counts if it was recorded for the current server; a record with no
        // origin is treated as the default origin.
        return last.has("titleID")
            && serverOrigin.equals(last.optString("origin", "https://media-portal.example"));
    }

    private void showHome() {
        stopVideo();
        screen = "home";
        shell("", false);
        resumeButton = null;
        if (!remoteSpeedControls()) {
            Button chatButton = button("求片", this::showRequestChat);
            chatButton.setTag("request-chat-entry");
            plainStyle(chatButton);
            pageHeader.addView(chatButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        }
        if (hasScopedWatch()) {
            Button continueWatching = button("继续观看 · " + last.optString("title")
                    + " / " + last.optString("episodeTitle"),
                    () -> openDetail(last.optString("titleID"), true));
            plainStyle(continueWatching);
            continueWatching.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            continueWatching.setPadding(dp(8), dp(8), dp(8), dp(8));
            resumeButton = continueWatching;
            // In landscape the resume button sits at the end of the header, limited to half the
            // screen width and ellipsized; in portrait it takes a full-width row above the tabs.
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                continueWatching.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                continueWatching.setMinWidth(0);
                continueWatching.setSingleLine(true);
                continueWatching.setEllipsize(TextUtils.TruncateAt.END);
                continueWatching.setMaxWidth(dp(widthDp() / 2));
                pageHeader.addView(continueWatching, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                continueParams.setMargins(sidePadding(), 0, sidePadding(), 0);
                body.addView(continueWatching, continueParams);
            }
        }
        HorizontalScrollView categoryScroll = new HorizontalScrollView(this);
        categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.setPadding(sidePadding(), 0, sidePadding(), dp(4));
        categoryScroll.setClipToPadding(false);
        categoryRow = row();
        categoryScroll.addView(categoryRow);
        body.addView(categoryScroll);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout scrollBody = column();
        grid = new GridLayout(this);
        grid.setColumnCount(columnCount());
        scrollBody.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout errorHost = column();
        errorHost.setGravity(Gravity.CENTER_HORIZONTAL);
        // The status line is moved from the top of the page into the scroll area under the grid,
        // and retry views are placed there too.
        root.removeView(status);
        status.setGravity(Gravity.CENTER);
        status.setPadding(sidePadding(), dp(32), sidePadding(), dp(8));
        errorHost.addView(status, new LinearLayout.LayoutParams(-1, -2));
        scrollBody.addView(errorHost, new LinearLayout.LayoutParams(-1, -2));
        retryHost = errorHost;
        more = button("加载更多", () -> loadTitles(false));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-1, -2);
        moreParams.setMargins(sidePadding(), dp(8), sidePadding(), dp(8));
        scrollBody.addView(more, moreParams);
        scroll.addView(scrollBody);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Categories already loaded are reused when returning home; titles are fetched again only
        // if the cached list is empty.
        if (categories.length() > 0) { renderCategories(); renderItems(); if (items.length() == 0) loadTitles(true); }
        else loadCategories();
    }

    private int columnCount() {
        if (remoteSpeedControls()) return 5;

        // Allows 155 dp per column after 20 dp of edge room, kept between 2 and 6, e.g. 360 dp
        // gives 2, 1280 dp gives 8 which is capped to 6. Remote layout always uses 5.
        return Math.max(2, Math.min(6, (widthDp() - 20) / 155));
    }

    private void renderCategories() {
        categoryRow.removeAllViews();
        for (int i = 0; i < categories.length(); i += 1) {
            JSONObject item = categories.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            // The tab sets the category before redrawing so the new tab shows as selected, then
            // reloads from page one.
            Runnable action = () -> { category = id; renderCategories(); loadTitles(true); };
            addCategoryTab(item.optString("name"), id.equals(category), action);
        }
        // With remote controls focus goes to the resume button when one exists, otherwise to the
        // first category tab.
        if (remoteSpeedControls() && resumeButton != null) resumeButton.requestFocus();
        else if (categoryRow.getChildCount() > 0) categoryRow.getChildAt(0).requestFocus();
    }

    private void addCategoryTab(String title, boolean selected, Runnable select) {
        LinearLayout tab = column();
        tab.setGravity(Gravity.CENTER_HORIZONTAL);
        Button choice = button(title, select);
        plainStyle(choice);
        choice.setSelected(selected);
        choice.setMinWidth(0);
        choice.setPadding(dp(8), 0, dp(8), 0);
        choice.setTextSize(wide() ? 18 : 16);
        choice.setTextColor(selected ? 0xffffffff : 0xff8a939d);
        choice.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.addView(choice, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        View mark = new View(this);
        mark.setBackgroundColor(selected ? 0xffffffff : 0x00000000);
        tab.addView(mark, new LinearLayout.LayoutParams(dp(24), dp(2)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, dp(12), dp(8));
        categoryRow.addView(tab, params);
    }

    private void loadCategories() {
        status("正在连接…");
        request("/categories", generation, data -> {
            categories = data.optJSONArray("categories");
            // A missing or empty list is replaced by an empty array so later length checks on
            // categories work, and the load button is hidden.
            if (categories == null || categories.length() == 0) {
                categories = new JSONArray();
                status("暂无分类");
                more.setVisibility(View.GONE);
                return;
            }
            category = categories.optJSONObject(0).optString("id");
            renderCategories();
            loadTitles(true);
        }, this::loadCategories);
    }

    private void loadTitles(boolean replace) {
        // With no category selected there is nothing to load, e.g. after an empty category list.
        if (category.isEmpty()) return;
        if (replace) {
            // Bumping generation makes every request started earlier carry an older value than the
            // current one.
            generation += 1;
            removeRetry();
            items = new JSONArray();
            itemIDs.clear();
            page = 0;
            hasMore = false;
            renderItems();
        }
        // Stays disabled until updateMore runs after the reply, so repeated presses cannot start
        // overlapping page loads.
        more.setEnabled(false);
        status("正在加载…");
        // The page, generation and category are captured before the request so the callback
        // compares against the values it was started with.
        int requestedPage = page + 1;
        int currentGeneration = generation;
        String currentCategory = category;
        request("/titles?category=" + encode(category) + "&page=" + requestedPage,
                currentGeneration, data -> {
                    // A response for a category that is no longer selected is dropped even if it
                    // arrives, so it cannot mix into the new list.
                    if (!category.equals(currentCategory)) return;
                    JSONArray newItems = data.optJSONArray("items");
                    if (newItems != null) {
                        for (int index = 0; index < newItems.length(); index += 1) {
                            JSONObject item = newItems.optJSONObject(index);
                            // itemIDs lets a title repeated across pages be added only once. A
                            // missing id reads as an empty string, so only the first item without
                            // an id is kept.
                            if (item != null && itemIDs.add(item.optString("id"))) items.put(item);
                        }
                    }
                    // If the reply carries no page number, the requested one is taken as loaded so
                    // the next call asks for the one after it.
                    page = data.optInt("page", requestedPage);
                    hasMore = data.optBoolean("hasMore", false);
                    status(items.length() == 0 ? "暂无内容" : "");
                    renderItems();
        }, () -> loadTitles(replace));
    }

    private void renderItems() { renderPosterItems(); }

    private void updateMore() {
        more.setEnabled(true);
        more.setText(hasMore ? "加载更多" : "没有更多了");
        more.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    /** Poster wall: photo tiles with title captions. */
    private void renderPosterItems() {
        grid.removeAllViews();
        int columns = columnCount();
        grid.setColumnCount(columns);
        // Row height follows the screen width per column at a 1.42 height-to-width ratio, e.g. 360
        // dp wide with 2 columns gives 180 dp per column and about 256 dp per row.
        int height = Math.round(dp(widthDp()) / (float) columns * 1.42f);
        int margin = dp(2);

        boolean remoteSpeed = remoteSpeedControls();
        int side = sidePadding();
        int gap = dp(14);
        int gridWidth = dp(widthDp()) - side * 2;
        // Remote layout uses fixed cells: side padding on both edges and one gap between each pair
        // of columns, e.g. 5 columns leave 4 gaps of 14 dp before dividing the rest.
        int cellWidth = (gridWidth - gap * (columns - 1)) / columns;
        int cellHeight = Math.round(cellWidth * 1.42f);
        if (remoteSpeed) {
            // Focused tiles scale to 1.06 and lift in Z, so clipping is turned off here and on the
            // parent or the enlarged tile would be cut at the grid bounds.
            grid.setClipChildren(false);
            grid.setClipToPadding(false);
            if (grid.getParent() instanceof ViewGroup) {
                ((ViewGroup) grid.getParent()).setClipChildren(false);
            }
        }

        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            FrameLayout tile = new FrameLayout(this);
            tile.setClickable(true);
            tile.setFocusable(true);
            tile.setContentDescription(item.optString("title") + " " + item.optString("subtitle"));
            tile.setOnClickListener(view -> openDetail(item.optString("id"), false));
            StateListDrawable focus = new StateListDrawable();
            GradientDrawable ring = new GradientDrawable();
            ring.setStroke(dp(3), 0xffff9500);
            focus.addState(new int[] { android.R.attr.state_focused }, ring);
            focus.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x33ffffff));
            tile.setForeground(focus);
            // The focus zoom is only wired up for remote-control layouts.
            if (remoteSpeedControls()) {
                tile.setOnFocusChangeListener((view, focused) -> view.animate()
                        .scaleX(focused ? 1.06f : 1f)
                        .scaleY(focused ? 1.06f : 1f)
                        .translationZ(focused ? dp(8) : 0)
                        .setDuration(150)
                        .start());
            }

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription(item.optString("title") + " 海报");
            image.setBackgroundColor(0xff303b47);
            tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
            loadPoster(image, item.optString("poster"));
            View shade = new View(this);
            shade.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0x00000000, 0x00000000, 0xd8000000 }));
            tile.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout caption = column();
            caption.setPadding(dp(12), 0, dp(12), dp(10));
            TextView title = text(item.optString("title"), 17);
            title.setPadding(0, 0, 0, 0);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(0xffffffff);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            shadow(title);
            caption.addView(title);
            TextView subtitle = text(item.optString("subtitle"), 12);
            subtitle.setPadding(0, dp(2), 0, 0);
            subtitle.setTextColor(0xffd6dbe1);
            subtitle.setMaxLines(1);
            shadow(subtitle);
            caption.addView(subtitle);
            tile.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

            if (remoteSpeed) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(index / columns), GridLayout.spec(index % columns));
                params.width = cellWidth;
                params.height = cellHeight;
                // Only the first column carries the side padding as its left margin, and only the
                // first row gets the 12 dp top margin; all other cells are spaced by the gap.
                params.setMargins(index % columns == 0 ? side : gap,
                        index < columns ? dp(12) : gap, 0, 0);
                grid.addView(tile, params);
            } else {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                        GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
                params.width = 0;
                params.height = height;
                // The gap between neighbours is split as margin/2 on the left and the remainder on
                // the right, so an odd pixel count still adds up to the full margin; the outer
                // edges of the first and last columns get none.
                params.setMargins(
                        index % columns == 0 ? 0 : margin / 2,
                        index < columns ? 0 : margin,
                        index % columns == columns - 1 ? 0 : margin - margin / 2,
                        0);
                grid.addView(tile, params);
            }
        }
        updateMore();
    }

    private void shadow(TextView label) {
        label.setShadowLayer(dp(3), 0, dp(1), 0xaa000000);
    }

    private void openDetail(String id, boolean resume) {
        stopVideo();
        screen = "detail";
        selectedID = id;
        detail = null;
        // A new title starts from its first source.
        sourceIndex = 0;
        shell("详情", true);
        status("正在加载…");
        int currentGeneration = generation;
        request("/titles/" + Uri.encode(id), currentGeneration, data -> {
            detail = data;
            status("");
            renderDetail();
            // Resumes the episode only if the saved watch still belongs to the current server once
            // details arrive.
            if (resume && hasScopedWatch()) resumeEpisode();
        }, () -> openDetail(id, resume));
    }


    private ScrollView scrollPane(View content) {
        ScrollView pane = new ScrollView(this);
        pane.setFillViewport(true);
        pane.addView(content);
        pane.setClipToPadding(false);
        return pane;
    }


    private void renderDetail() {
        if (detail == null) return;
        renderPosterDetail();
    }


}
