package com.example.federico.stickercreator30.guide_slides;

import androidx.fragment.app.Fragment;

import com.example.federico.stickercreator30.R;

/**
 * The WhatsApp pack guide's page: the steps, as text.
 */
public class whatsAppSlide extends Fragment {

    public whatsAppSlide() {
        super(R.layout.whatsapp_slide);
    }
}
