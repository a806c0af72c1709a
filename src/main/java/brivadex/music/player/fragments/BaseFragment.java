/*
 * A support-library Fragment subclass that adds no members of its own.
 */
package brivadex.music.player.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
