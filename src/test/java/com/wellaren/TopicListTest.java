package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.wellaren.activity.MainActivity;
import com.zambian.newspaper.combined.R;

import org.junit.Test;

import java.util.Arrays;

public class TopicListTest extends ForumTestBase {
    @Test
    public void startShowsTheLatestTopics() throws Exception {
        MainActivity activity = launch(null);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> rows(list).size() > 0);
        assertEquals(20, rows(list).size());
        assertEquals(Arrays.asList("Chipolopolo match", "Budget debate", "Olympics team"), titles(list).subList(0, 3));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
