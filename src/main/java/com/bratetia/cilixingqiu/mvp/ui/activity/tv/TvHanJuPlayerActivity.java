/*
 * Reuses the rijutv player's flow and changes only how play lines are made and followed. Each
 * parsed choice gets a script that clicks its button in the page, and choosing a line reopens the
 * episode page when the WebView has been closed.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.tv;

import com.bratetia.cilixingqiu.parser.hanjutv.HanjutvParser;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.util.List;

import org.jsoup.nodes.Document;

/**
 * Plays a hanjutv title (opened by TvFragment and CollectionFragment with the same extras as the
 * rijutv player). A hanjutv episode page lists its play lines as buttons of its own player, so a
 * line is switched by clicking its button in the page and the video is then sniffed in its frames.
 */
public class TvHanJuPlayerActivity extends TvRiJuPlayerActivity {

    @Override
    List<ChoiceBean> parsePlayLines(Document doc) {
        List<ChoiceBean> lines = new HanjutvParser().parseChoices(doc);
        // The source makes the chip a play line for ChoiceNumberAdapter and is what onLinkClick loads.
        for (int i = 0; i < lines.size(); i++) {
            // Example: the third choice (i = 2) gets a script clicking li[2] inside the first
            // albumSource element, so the choice order must match the page's button order.
            lines.get(i).setSource("javascript:document.getElementsByClassName('albumSource')[0]"
                    + ".getElementsByTagName('li')[" + i + "].click();");
        }
        return lines;
    }

    @Override
    String tvType() {
        // Returned as this player's type in place of the rijutv one.
        return "hanjutv";
    }

    @Override
    public void onLinkClick(int idx) {
        // The buttons live in the episode page, which playback and the timeout close: open it again,
        // and its play lines then come back to this line.
        if (webView == null) {
            playLineIndex = idx;
            loadSourcePage();
        } else {
            // A live page still has its buttons, so the base handling, which loads the chip's
            // source, runs the click script directly.
            super.onLinkClick(idx);
        }
    }
}
