/*
 * Specializes ApiMessenger for ParallelApiService: create builds an explicit Intent for that
 * service class and passes it to the inherited create(Intent).
 */
package mobi.zennotix.persgroep.tvapp.utils;

import android.content.Context;
import android.content.Intent;

import mobi.zennotix.android.common.http.api.utils.ApiMessenger;
import mobi.zennotix.persgroep.tvapp.services.ParallelApiService;

public class ParallelApiServiceMessenger extends ApiMessenger {

    /**
     * Kept here because create needs a context to build the Intent.
     */
    private final Context context;

    public ParallelApiServiceMessenger(Context context) {
        super(context);
        this.context = context;
    }

    public ParallelApiServiceMessenger(Context context, ApiMessengerListener listener) {
        super(context, listener);
        this.context = context;
    }

    @Override
    public void create() {
        create(new Intent(context, ParallelApiService.class));
    }

}
