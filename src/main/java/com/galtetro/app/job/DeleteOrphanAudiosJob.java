package com.galtetro.app.job;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Priority;
import com.galtetro.app.util.GaltetroUtils;

import java.util.HashSet;
import java.util.List;

/**
 * Job que se dedica a borrar los audios que ya no tiene referenciado ningun modelo.
 * Se hace en dos partes: primero se recogen los ids referenciados y despues se
 * borran los audios con "_id NOT IN (ids)".
 */
public class DeleteOrphanAudiosJob extends JobImpl {

    private Context mContext;

    public DeleteOrphanAudiosJob(Context context) {
        super(Priority.LOW);
        mContext = context;
    }

    public static void launchJob(Context context){
        DeleteOrphanAudiosJob job = new DeleteOrphanAudiosJob(context);
        GaltetroJobManager.getInstance(context).addJob(job);
    }

    @Override
    public void onRun() throws Throwable {
        // Ids of audios still referenced by some Audiable model. Any Audio whose _id is not in
        // this set is deleted at the end.
        HashSet<Long> ids = new HashSet<>();
        // One transaction, so audios that another job stores with their rows meanwhile are not taken
        // for orphans between the collecting and the delete.
        ActiveAndroid.beginTransaction();
        try {
        //Obtenemos los modelos
        String AA_MODELS = GaltetroUtils.getMetaData(mContext, "AA_MODELS");
        // With no AA_MODELS metadata, nothing is collected and nothing is deleted.
        if (AA_MODELS != null) {
            String[] classes = null;
            if (AA_MODELS.contains(",")){
                classes = AA_MODELS.split(",");
            } else {
                // A value with no comma is a single class name.
                classes = new String[]{AA_MODELS};
            }
            //Recorremos las clases y buscmos un modelo que implemente Audiable
            for (String item : classes){
                // Spaces are removed so a list written as "a.B, a.C" still resolves.
                item = item.replace(" ", "");
                // Audio is the table being pruned, not a model that references audios.
                if (TextUtils.equals(item, Audio.class.getName())){
                    //Si es la misma clase Audio, la saltamos
                    continue;
                }
                //Intenta crear la clase y sacar los ids de todos los elementos del tipo Audiable
                try{
                    Class<Audiable> audiableClass = Audiable.class;
                    Class mClass = Class.forName(item.replace(" ", ""));
                    // Only Audiable models contribute ids; other registered models are ignored.
                    if (audiableClass.isAssignableFrom(mClass)){
                        Class<? extends Model> model = mClass.asSubclass(Model.class);
                        if (model!= null){
                            List<Model> audios = new Select().from(model).execute();
                            for (Model audio : audios){
                                Audiable audiableItem = (Audiable)audio;
                                // Rows without an audio add nothing to the set.
                                if (audiableItem.getAudio() != null){
                                    ids.add(audiableItem.getAudio().getId());
                                }
                            }
                        }
                    }
                } catch (ClassNotFoundException | ClassCastException e){
                    // Names that cannot be loaded or are not Models are logged and skipped. Any
                    // other exception ends the job before the delete.
                    e.printStackTrace();
                }
            }

            //Borramos todos los audios que no tienen relacion con los ids obtenidos anteriormente
            new Delete()
                    .from(Audio.class)
                    .where("_id NOT IN (" + TextUtils.join(",", ids) + ")")
                    .execute();
        }
        ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
