/*
 * Registers the model classes, settings and enum types of the EMA, RPCA, Markov-chain and UEBA
 * statistics code with a supplied Kryo instance so their objects can be serialized, then logs that
 * registration finished for this module. Every class passes through the same register helper with
 * the shared Kryo.
 */
package zml.lib.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import java.util.logging.Level;

import zml.lib.anomalydetection.ema.AggregationType;
import zml.lib.anomalydetection.ema.EMAModel;
import zml.lib.anomalydetection.ema.EMASettings;
import zml.lib.anomalydetection.ema.EMATimeFrameID;
import zml.lib.anomalydetection.ema.EMAUniversalModel;
import zml.lib.anomalydetection.ema.EMAverage;
import zml.lib.anomalydetection.ema.ExponentialMovingAverage;
import zml.lib.anomalydetection.ema.IntervalHandling;
import zml.lib.anomalydetection.ema.ModelFlag;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.anomalydetection.ema.SimpleEMAModel;
import zml.lib.anomalydetection.rpca.RPCACountModel;
import zml.lib.anomalydetection.rpca.RPCAModel;
import zml.lib.anomalydetection.rpca.RPCATimeModel;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.sequencemining.markovchain.WordHistogram;
import zml.lib.ueba.model.Stats;

/**
 * KRYO Registrar for Anomaly Module.
 */
public class AnomalyModuleRegistrar implements KryoRegistrar {

    /**
     * Must run on a Kryo instance before it writes or reads any of these types; a
     * ClassNotFoundException from the helper propagates to the caller.
     */
    @Override
    public void registerClasses(Kryo kryo) throws ClassNotFoundException {
        // If the helper uses Kryo's default numbering, IDs follow this order, so reordering,
        // inserting or removing lines can break reading earlier data.
        register(EMAModel.class, kryo);
        register(EMAUniversalModel.class, kryo);
        register(RPCAModel.class, kryo);
        register(RPCACountModel.class, kryo);
        register(RPCATimeModel.class, kryo);
        register(SimpleEMAModel.class, kryo);
        register(ModelFlag.class, kryo);
        register(ThresholdType.class, kryo);
        register(MarkovChainModel.class, kryo);
        register(WordHistogram.class, kryo);
        register(PeriodType.class, kryo);
        register(EMAverage.class, kryo);
        register(ExponentialMovingAverage.class, kryo);
        register(IntervalHandling.class, kryo);
        register(EMATimeFrameID.class, kryo);
        register(EMASettings.class, kryo);
        register(Stats.class, kryo);
        register(AggregationType.class, kryo);
        // The {0} placeholder receives this registrar's fully qualified class name.
        LOGGER.log(Level.INFO, "Kryo registration completed for module: {0}", AnomalyModuleRegistrar.class.getName());
    }

}
