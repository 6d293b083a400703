package standin;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a paired watch and the Play services wearable data layer it syncs through
 * (play-services-wearable 17.1.0 binds to the Play services app, which a Robolectric run has not), as two
 * Robolectric shadows of that release's classes: Client (GoogleApiClient's implementation) connects at once, and
 * DataLayer (the implementation of Wearable.DataApi) keeps each data item put, by path, as the watch receives it:
 * the item's DataMap, the newer put of a path replacing the older.
 */
public class Watch
{
    public static final Map<String, DataMap> items = new ConcurrentHashMap<>();

    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class Client
    {
        @Implementation
        protected ConnectionResult blockingConnect()
        {
            return ConnectionResult.RESULT_SUCCESS;
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzcj", isInAndroidSdk = false)
    public static class DataLayer
    {
        @Implementation
        protected PendingResult<DataApi.DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request)
        {
            items.put(request.getUri().getPath(), DataMap.fromByteArray(request.getData()));
            return PendingResults.immediatePendingResult((DataApi.DataItemResult) new DataApi.DataItemResult()
            {
                @Override
                public DataItem getDataItem()
                {
                    return null;
                }

                @Override
                public Status getStatus()
                {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }
}
