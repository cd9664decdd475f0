/*
 * Registers one encoder per model class on any Firebase encoders configuration it is given, so
 * that values of those classes can be turned into encoded output. Under the Configurator contract,
 * the builder that receives the shared instance zza calls configure. configure then makes a flat
 * run of registerEncoder calls, each pairing a class literal with the static zza instance of an
 * encoder class. No state is kept between calls, so every configuration this is applied to gets
 * the same mapping. Classes that appear nested inside others, such as the field types of zzxt, are
 * registered here too, so nested values resolve.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

/**
 * Holds no instance fields; only the static zza exists, so configure has the same effect however
 * many times or on however many configurations it runs.
 */
public final class zzvn implements Configurator {
    /**
     * The single instance, created when the class loads and typed as the Configurator interface,
     * so callers depend only on that contract.
     */
    public static final Configurator zza = new zzvn();

    /**
     * Private, so zza stays the only instance.
     */
    private zzvn() {
    }

    @Override
    public final void configure(EncoderConfig<?> encoderConfig) {
        // zzxt comes first. Its getters return zzacv, zzacg, zzack and zzacd, whose encoders are
        // registered next (zzvd) and at the very end (zzuw, zzux, zzuv). This lets a zzxt value be
        // encoded together with those nested values.
        encoderConfig.registerEncoder(zzxt.class, zzqj.zza);
        encoderConfig.registerEncoder(zzacv.class, zzvd.zza);
        encoderConfig.registerEncoder(zzxu.class, zzqk.zza);
        encoderConfig.registerEncoder(zzxx.class, zzqm.zza);
        encoderConfig.registerEncoder(zzxv.class, zzql.zza);
        encoderConfig.registerEncoder(zzxw.class, zzqn.zza);
        // Encoders are referenced through their static zza fields. The same encoder object
        // therefore serves every value of its class and every configuration this configurator is
        // applied to.
        encoderConfig.registerEncoder(zzwh.class, zzox.zza);
        encoderConfig.registerEncoder(zzwg.class, zzow.zza);
        encoderConfig.registerEncoder(zzxf.class, zzpy.zza);
        encoderConfig.registerEncoder(zzaat.class, zztl.zza);
        encoderConfig.registerEncoder(zzwf.class, zzov.zza);
        encoderConfig.registerEncoder(zzwe.class, zzou.zza);
        encoderConfig.registerEncoder(zzzd.class, zzrv.zza);
        encoderConfig.registerEncoder(zzadp.class, zzpr.zza);
        encoderConfig.registerEncoder(zzxb.class, zzpu.zza);
        encoderConfig.registerEncoder(zzwz.class, zzpq.zza);
        encoderConfig.registerEncoder(zzze.class, zzrw.zza);
        encoderConfig.registerEncoder(zzaaq.class, zzti.zza);
        encoderConfig.registerEncoder(zzaar.class, zztj.zza);
        encoderConfig.registerEncoder(zzaap.class, zzth.zza);
        encoderConfig.registerEncoder(zzyb.class, zzqt.zza);
        encoderConfig.registerEncoder(zzado.class, zzoe.zza);
        encoderConfig.registerEncoder(zzyc.class, zzqu.zza);
        encoderConfig.registerEncoder(zzzm.class, zzse.zza);
        encoderConfig.registerEncoder(zzzp.class, zzsh.zza);
        encoderConfig.registerEncoder(zzzo.class, zzsg.zza);
        encoderConfig.registerEncoder(zzzn.class, zzsf.zza);
        encoderConfig.registerEncoder(zzzy.class, zzsq.zza);
        encoderConfig.registerEncoder(zzzz.class, zzsr.zza);
        encoderConfig.registerEncoder(zzaab.class, zzst.zza);
        encoderConfig.registerEncoder(zzaaa.class, zzss.zza);
        encoderConfig.registerEncoder(zzya.class, zzqs.zza);
        encoderConfig.registerEncoder(zzaac.class, zzsu.zza);
        encoderConfig.registerEncoder(zzaad.class, zzsv.zza);
        encoderConfig.registerEncoder(zzaae.class, zzsw.zza);
        encoderConfig.registerEncoder(zzaaf.class, zzsx.zza);
        encoderConfig.registerEncoder(zzaaj.class, zzta.zza);
        encoderConfig.registerEncoder(zzaai.class, zztb.zza);
        encoderConfig.registerEncoder(zzzx.class, zzsm.zza);
        encoderConfig.registerEncoder(zzxj.class, zzqd.zza);
        encoderConfig.registerEncoder(zzzv.class, zzso.zza);
        encoderConfig.registerEncoder(zzzu.class, zzsn.zza);
        encoderConfig.registerEncoder(zzzw.class, zzsp.zza);
        encoderConfig.registerEncoder(zzaas.class, zztk.zza);
        encoderConfig.registerEncoder(zzadb.class, zzvj.zza);
        // In this run, zzvq through zzwa map to zzog through zzoq. Each class's encoder sits in
        // the same relative place in the zzo range, though the lines themselves are not in name
        // order.
        encoderConfig.registerEncoder(zzvt.class, zzoj.zza);
        encoderConfig.registerEncoder(zzvr.class, zzoh.zza);
        encoderConfig.registerEncoder(zzvq.class, zzog.zza);
        encoderConfig.registerEncoder(zzvs.class, zzoi.zza);
        encoderConfig.registerEncoder(zzvv.class, zzol.zza);
        encoderConfig.registerEncoder(zzvu.class, zzok.zza);
        encoderConfig.registerEncoder(zzvw.class, zzom.zza);
        encoderConfig.registerEncoder(zzvx.class, zzon.zza);
        encoderConfig.registerEncoder(zzvy.class, zzoo.zza);
        encoderConfig.registerEncoder(zzvz.class, zzop.zza);
        encoderConfig.registerEncoder(zzwa.class, zzoq.zza);
        // zzmi, zzmk and zzmj map to zzoa, zzoc and zzob, so the encoder follows the class suffix
        // even though the lines are out of order.
        encoderConfig.registerEncoder(zzmi.class, zzoa.zza);
        encoderConfig.registerEncoder(zzmk.class, zzoc.zza);
        encoderConfig.registerEncoder(zzmj.class, zzob.zza);
        encoderConfig.registerEncoder(zzxh.class, zzqb.zza);
        encoderConfig.registerEncoder(zzwi.class, zzoy.zza);
        // Here and below, many zzk and zzl classes come in adjacent pairs whose encoders are also
        // adjacent but swapped. For example, zzkv goes with zzmm while zzku goes with zzmn. When
        // adding an entry, check the exact pairing rather than following the alphabetical pattern.
        encoderConfig.registerEncoder(zzkv.class, zzmm.zza);
        encoderConfig.registerEncoder(zzku.class, zzmn.zza);
        encoderConfig.registerEncoder(zzwx.class, zzpo.zza);
        encoderConfig.registerEncoder(zzkx.class, zzmo.zza);
        encoderConfig.registerEncoder(zzkw.class, zzmp.zza);
        encoderConfig.registerEncoder(zzlj.class, zzna.zza);
        encoderConfig.registerEncoder(zzli.class, zznb.zza);
        encoderConfig.registerEncoder(zzkz.class, zzmq.zza);
        encoderConfig.registerEncoder(zzky.class, zzmr.zza);
        encoderConfig.registerEncoder(zzlp.class, zzng.zza);
        encoderConfig.registerEncoder(zzlo.class, zznh.zza);
        encoderConfig.registerEncoder(zzlt.class, zznk.zza);
        encoderConfig.registerEncoder(zzls.class, zznl.zza);
        encoderConfig.registerEncoder(zzmf.class, zznw.zza);
        encoderConfig.registerEncoder(zzme.class, zznx.zza);
        encoderConfig.registerEncoder(zzlv.class, zznm.zza);
        encoderConfig.registerEncoder(zzlu.class, zznn.zza);
        encoderConfig.registerEncoder(zzlx.class, zzno.zza);
        encoderConfig.registerEncoder(zzlw.class, zznp.zza);
        // The zzadc to zzadk block maps to encoders scattered across the zzo to zzt ranges. An
        // encoder's name therefore cannot be inferred from the class's position in this list.
        encoderConfig.registerEncoder(zzadj.class, zzto.zza);
        encoderConfig.registerEncoder(zzadc.class, zzoz.zza);
        encoderConfig.registerEncoder(zzadg.class, zzqr.zza);
        encoderConfig.registerEncoder(zzadf.class, zzqq.zza);
        encoderConfig.registerEncoder(zzadd.class, zzps.zza);
        encoderConfig.registerEncoder(zzadi.class, zztn.zza);
        encoderConfig.registerEncoder(zzadh.class, zztm.zza);
        encoderConfig.registerEncoder(zzadk.class, zztp.zza);
        encoderConfig.registerEncoder(zzade.class, zzpz.zza);
        // zzadl, zzadm and zzadn map to zzvk, zzvm and zzvl. The last two are crossed rather than
        // in name order.
        encoderConfig.registerEncoder(zzadn.class, zzvl.zza);
        encoderConfig.registerEncoder(zzadm.class, zzvm.zza);
        encoderConfig.registerEncoder(zzadl.class, zzvk.zza);
        encoderConfig.registerEncoder(zzaav.class, zztr.zza);
        encoderConfig.registerEncoder(zzxg.class, zzqa.zza);
        encoderConfig.registerEncoder(zzxk.class, zzqe.zza);
        encoderConfig.registerEncoder(zzvp.class, zzof.zza);
        encoderConfig.registerEncoder(zzxc.class, zzpv.zza);
        encoderConfig.registerEncoder(zzxi.class, zzqc.zza);
        encoderConfig.registerEncoder(zzwy.class, zzpp.zza);
        encoderConfig.registerEncoder(zzwk.class, zzpb.zza);
        encoderConfig.registerEncoder(zzwl.class, zzpc.zza);
        encoderConfig.registerEncoder(zzwj.class, zzpa.zza);
        encoderConfig.registerEncoder(zzwm.class, zzpd.zza);
        encoderConfig.registerEncoder(zzyw.class, zzro.zza);
        encoderConfig.registerEncoder(zzmh.class, zznz.zza);
        encoderConfig.registerEncoder(zzmg.class, zzny.zza);
        encoderConfig.registerEncoder(zzxz.class, zzqp.zza);
        encoderConfig.registerEncoder(zzxy.class, zzqo.zza);
        encoderConfig.registerEncoder(zzkt.class, zzml.zza);
        encoderConfig.registerEncoder(zzacy.class, zzvg.zza);
        encoderConfig.registerEncoder(zzada.class, zzvi.zza);
        encoderConfig.registerEncoder(zzacz.class, zzvh.zza);
        encoderConfig.registerEncoder(zzvo.class, zzod.zza);
        encoderConfig.registerEncoder(zzwd.class, zzot.zza);
        encoderConfig.registerEncoder(zzwc.class, zzos.zza);
        encoderConfig.registerEncoder(zzwb.class, zzor.zza);
        encoderConfig.registerEncoder(zzza.class, zzrs.zza);
        encoderConfig.registerEncoder(zzzc.class, zzru.zza);
        encoderConfig.registerEncoder(zzzb.class, zzrt.zza);
        encoderConfig.registerEncoder(zzlh.class, zzmy.zza);
        encoderConfig.registerEncoder(zzlg.class, zzmz.zza);
        encoderConfig.registerEncoder(zzzf.class, zzrx.zza);
        encoderConfig.registerEncoder(zzzi.class, zzsa.zza);
        encoderConfig.registerEncoder(zzzg.class, zzry.zza);
        encoderConfig.registerEncoder(zzzh.class, zzrz.zza);
        encoderConfig.registerEncoder(zzll.class, zznc.zza);
        encoderConfig.registerEncoder(zzlk.class, zznd.zza);
        // zzaca and zzabz map to zzuu and zzut, following the same swapped-pair pattern as the zzk
        // and zzl entries above.
        encoderConfig.registerEncoder(zzaca.class, zzuu.zza);
        encoderConfig.registerEncoder(zzabz.class, zzut.zza);
        encoderConfig.registerEncoder(zzacw.class, zzve.zza);
        encoderConfig.registerEncoder(zzacx.class, zzvf.zza);
        encoderConfig.registerEncoder(zzzq.class, zzsi.zza);
        encoderConfig.registerEncoder(zzzt.class, zzsl.zza);
        encoderConfig.registerEncoder(zzzr.class, zzsj.zza);
        encoderConfig.registerEncoder(zzzs.class, zzsk.zza);
        encoderConfig.registerEncoder(zzxe.class, zzpx.zza);
        encoderConfig.registerEncoder(zzlr.class, zzni.zza);
        encoderConfig.registerEncoder(zzlq.class, zznj.zza);
        encoderConfig.registerEncoder(zzxd.class, zzpw.zza);
        encoderConfig.registerEncoder(zzxa.class, zzpt.zza);
        encoderConfig.registerEncoder(zzzj.class, zzsb.zza);
        encoderConfig.registerEncoder(zzzl.class, zzsd.zza);
        encoderConfig.registerEncoder(zzzk.class, zzsc.zza);
        encoderConfig.registerEncoder(zzln.class, zzne.zza);
        encoderConfig.registerEncoder(zzlm.class, zznf.zza);
        encoderConfig.registerEncoder(zzyq.class, zzri.zza);
        encoderConfig.registerEncoder(zzyr.class, zzrj.zza);
        encoderConfig.registerEncoder(zzys.class, zzrk.zza);
        encoderConfig.registerEncoder(zzld.class, zzmu.zza);
        encoderConfig.registerEncoder(zzlc.class, zzmv.zza);
        encoderConfig.registerEncoder(zzyn.class, zzrf.zza);
        encoderConfig.registerEncoder(zzyo.class, zzrg.zza);
        encoderConfig.registerEncoder(zzyp.class, zzrh.zza);
        encoderConfig.registerEncoder(zzlb.class, zzms.zza);
        encoderConfig.registerEncoder(zzla.class, zzmt.zza);
        encoderConfig.registerEncoder(zzyt.class, zzrl.zza);
        encoderConfig.registerEncoder(zzyu.class, zzrm.zza);
        encoderConfig.registerEncoder(zzyv.class, zzrn.zza);
        encoderConfig.registerEncoder(zzlf.class, zzmw.zza);
        encoderConfig.registerEncoder(zzle.class, zzmx.zza);
        encoderConfig.registerEncoder(zzabx.class, zzuq.zza);
        encoderConfig.registerEncoder(zzabw.class, zzur.zza);
        encoderConfig.registerEncoder(zzxl.class, zzqf.zza);
        encoderConfig.registerEncoder(zzxn.class, zzqh.zza);
        encoderConfig.registerEncoder(zzxm.class, zzqg.zza);
        encoderConfig.registerEncoder(zzxo.class, zzqi.zza);
        encoderConfig.registerEncoder(zzaak.class, zztc.zza);
        encoderConfig.registerEncoder(zzaal.class, zztd.zza);
        encoderConfig.registerEncoder(zzmb.class, zzns.zza);
        encoderConfig.registerEncoder(zzma.class, zznt.zza);
        encoderConfig.registerEncoder(zzacp.class, zzuz.zza);
        encoderConfig.registerEncoder(zzaag.class, zzsy.zza);
        encoderConfig.registerEncoder(zzaah.class, zzsz.zza);
        encoderConfig.registerEncoder(zzlz.class, zznq.zza);
        encoderConfig.registerEncoder(zzly.class, zznr.zza);
        encoderConfig.registerEncoder(zzaby.class, zzus.zza);
        // zzym maps to zzqw, while its neighbours zzyd to zzyl map to zzqv through zzre. Lines in
        // this stretch are not in name order, so find an entry by its class literal rather than by
        // its position.
        encoderConfig.registerEncoder(zzym.class, zzqw.zza);
        encoderConfig.registerEncoder(zzyl.class, zzre.zza);
        encoderConfig.registerEncoder(zzyi.class, zzrb.zza);
        encoderConfig.registerEncoder(zzyh.class, zzra.zza);
        encoderConfig.registerEncoder(zzyj.class, zzrc.zza);
        encoderConfig.registerEncoder(zzyk.class, zzrd.zza);
        encoderConfig.registerEncoder(zzyg.class, zzqz.zza);
        encoderConfig.registerEncoder(zzyd.class, zzqv.zza);
        encoderConfig.registerEncoder(zzyf.class, zzqy.zza);
        encoderConfig.registerEncoder(zzye.class, zzqx.zza);
        encoderConfig.registerEncoder(zzyy.class, zzrq.zza);
        encoderConfig.registerEncoder(zzwv.class, zzpm.zza);
        encoderConfig.registerEncoder(zzyx.class, zzrp.zza);
        encoderConfig.registerEncoder(zzyz.class, zzrr.zza);
        encoderConfig.registerEncoder(zzwu.class, zzpj.zza);
        encoderConfig.registerEncoder(zzww.class, zzpn.zza);
        encoderConfig.registerEncoder(zzaau.class, zztq.zza);
        encoderConfig.registerEncoder(zzwt.class, zzpl.zza);
        encoderConfig.registerEncoder(zzws.class, zzpk.zza);
        encoderConfig.registerEncoder(zzaam.class, zzte.zza);
        encoderConfig.registerEncoder(zzacs.class, zzvc.zza);
        encoderConfig.registerEncoder(zzaao.class, zztg.zza);
        encoderConfig.registerEncoder(zzaan.class, zztf.zza);
        encoderConfig.registerEncoder(zzacq.class, zzva.zza);
        encoderConfig.registerEncoder(zzmd.class, zznu.zza);
        encoderConfig.registerEncoder(zzmc.class, zznv.zza);
        encoderConfig.registerEncoder(zzacr.class, zzvb.zza);
        encoderConfig.registerEncoder(zzwr.class, zzpi.zza);
        encoderConfig.registerEncoder(zzwq.class, zzph.zza);
        encoderConfig.registerEncoder(zzwp.class, zzpg.zza);
        encoderConfig.registerEncoder(zzwo.class, zzpe.zza);
        encoderConfig.registerEncoder(zzwn.class, zzpf.zza);
        // The zzaba to zzabv classes in this block are registered out of name order. Each of them
        // appears on a single line here, so adding or removing one touches only its own line.
        encoderConfig.registerEncoder(zzabt.class, zzun.zza);
        encoderConfig.registerEncoder(zzabu.class, zzuo.zza);
        encoderConfig.registerEncoder(zzabi.class, zzuc.zza);
        encoderConfig.registerEncoder(zzabm.class, zzug.zza);
        encoderConfig.registerEncoder(zzabj.class, zzud.zza);
        encoderConfig.registerEncoder(zzabq.class, zzuk.zza);
        encoderConfig.registerEncoder(zzabn.class, zzuh.zza);
        encoderConfig.registerEncoder(zzabs.class, zzum.zza);
        encoderConfig.registerEncoder(zzabr.class, zzul.zza);
        encoderConfig.registerEncoder(zzabl.class, zzuf.zza);
        encoderConfig.registerEncoder(zzabk.class, zzue.zza);
        encoderConfig.registerEncoder(zzabp.class, zzuj.zza);
        encoderConfig.registerEncoder(zzabo.class, zzui.zza);
        encoderConfig.registerEncoder(zzabf.class, zzub.zza);
        encoderConfig.registerEncoder(zzabe.class, zzua.zza);
        encoderConfig.registerEncoder(zzabd.class, zztz.zza);
        encoderConfig.registerEncoder(zzaba.class, zztw.zza);
        encoderConfig.registerEncoder(zzabc.class, zzty.zza);
        encoderConfig.registerEncoder(zzabb.class, zztx.zza);
        encoderConfig.registerEncoder(zzaaw.class, zzts.zza);
        encoderConfig.registerEncoder(zzabv.class, zzup.zza);
        encoderConfig.registerEncoder(zzaaz.class, zztv.zza);
        encoderConfig.registerEncoder(zzaax.class, zztt.zza);
        encoderConfig.registerEncoder(zzaay.class, zztu.zza);
        // These four lines register the remaining field types of zzxt. Removing any of them would
        // leave that zzxt field without an encoder.
        encoderConfig.registerEncoder(zzacg.class, zzuw.zza);
        encoderConfig.registerEncoder(zzaco.class, zzuy.zza);
        encoderConfig.registerEncoder(zzack.class, zzux.zza);
        encoderConfig.registerEncoder(zzacd.class, zzuv.zza);
    }
}
