/*
 * Lets a ViewModelProvider build a DefaultViewModel, passing it the Application given to this
 * factory's constructor.
 */
package com.renvoro.enterprise.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * A {@link ViewModelProvider.Factory} for the {@link DefaultViewModel}.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {
    private final Application mApplication;

    /**
     * Constructor
     * @param application {@link Application}
     */
    public ViewModelFactory(Application application) {
        mApplication = application;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Any class that DefaultViewModel can be assigned to matches, so asking for ViewModel also
        // yields a DefaultViewModel; this check is what keeps the unchecked cast sound.
        if (modelClass.isAssignableFrom(DefaultViewModel.class)) {
            return (T) new DefaultViewModel(mApplication);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
