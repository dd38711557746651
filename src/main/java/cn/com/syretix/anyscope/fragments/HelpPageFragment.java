package cn.com.syretix.anyscope.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.syretix.anyscope.R;

/**
 * One page of the help pager: its caption over a placeholder for the page's picture.
 */
public class HelpPageFragment extends Fragment {
    private static final String ARG_PAGE = "page";

    public static HelpPageFragment create(int page) {
        HelpPageFragment fragment = new HelpPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    public static int getPageNumbers() {
        return 5;
    }

    /** Read from the arguments, so it is right even before the fragment is created. */
    public int getPageNumber() {
        return getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_help_page, container, false);
        String[] captions = getResources().getStringArray(R.array.help_page_captions);
        ((TextView) root.findViewById(R.id.help_page_caption)).setText(captions[getPageNumber()]);
        return root;
    }
}
