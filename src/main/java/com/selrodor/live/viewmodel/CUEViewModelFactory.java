/*
 * Builds CUEToneViewModel instances that share the CUEData stream of an existing CUEDataViewModel;
 * any other requested class throws IllegalArgumentException.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.Keep;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

@Keep
public class CUEViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {

    private final CUEDataViewModel mDataViewModel;

    @Keep
    public CUEViewModelFactory(CUEDataViewModel cueDataViewModel) {
        super(cueDataViewModel.getApplication());
        mDataViewModel = cueDataViewModel;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also matches supertypes, so a request for ViewModel.class yields a
        // CUEToneViewModel too.
        if (modelClass.isAssignableFrom(CUEToneViewModel.class)) {
            //noinspection unchecked
            final CUEToneViewModel viewModel = new CUEToneViewModel(
                    mDataViewModel.getApplication()
            );
            // Binding before returning means the tone view model sees the same LiveData that the
            // data view model fills.
            viewModel.bindCueData(mDataViewModel.getCueData());
            return (T) viewModel;
        }
        throw new IllegalArgumentException("Can't create instance of " + modelClass.getName());
    }
}
