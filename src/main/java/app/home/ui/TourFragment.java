package app.home.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrevex.secureaplus.R;

public class TourFragment extends Fragment
{
    private int imageResId;
    private ViewGroup rootView;


    /**
     * The image resource id travels in a Bundle under "image" and is read back in onCreate. If the key is
     * absent, the id defaults to 0.
     */
    public static TourFragment newInstance(int image)
    {
        TourFragment f = new TourFragment();
        Bundle args = new Bundle();
        args.putInt("image", image);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        imageResId = getArguments().getInt("image", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tour, container, false);
        ImageView imageSlider = (ImageView) rootView.findViewById(R.id.image_slider);
        imageSlider.setImageResource(imageResId);

        return rootView;
    }
}
